// Stand-in for the DQC server's component base (com.garnolor.dqc.server.services.BaseServerComponent).
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

/**
 * A server component as configured: a bean whose properties come from the server configuration.
 * Capabilities order the start: a component starts after those providing what it requires.
 */
public abstract class BaseServerComponent {

	/** Creates the instance the server then starts. */
	public abstract IServerComponentInstance init(IServerConfig serverConfig, ILogger log) throws ConfigException;

	/** Capabilities that must run before this component starts; none by default. */
	public String[] requiredCapabilities() {
		return new String[0];
	}

	/** Capabilities this component offers once started; none by default. */
	public String[] providedCapabilities() {
		return new String[0];
	}
}
