/*
 * Plugs an embedded server component into the server. On init it builds a
 * DqitMdaServerComponentInstance from the server configuration and logger. It declares the
 * DqitServerComponent capability as a requirement.
 */
package com.garnolor.epp.mda;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.server.component.dqit.DqitServerComponent;

@ServerComponent(category = @ServerComponentCategory("server.component.category.embedded"), order = 35)
public class DqitMdaServerComponent extends BaseServerComponent {

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger log) throws ConfigException {
        try {
            return new DqitMdaServerComponentInstance(serverConfig, log, this);
        } catch (Exception e) {
            // Any constructor failure, checked or not, reaches the caller as a ConfigException
            // that keeps the original message and cause.
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public String[] requiredCapabilities() {
        // The only required capability; this component names no other dependency.
        return new String[]{DqitServerComponent.CAPABILITY_NAME};
    }
}
