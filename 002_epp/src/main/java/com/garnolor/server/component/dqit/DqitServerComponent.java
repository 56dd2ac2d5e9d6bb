package com.garnolor.server.component.dqit;

import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

/**
 * The DQIT application in the server: runs the application of one config file and provides the
 * capability {@value #CAPABILITY_NAME}, which components using its application context require.
 * The data sources config file names (e.g. the store's jndiName) are the server's data sources
 * of those names.
 */
@ServerComponent(category = @ServerComponentCategory("server.component.category.embedded"), order = 30)
public class DqitServerComponent extends BaseServerComponent {

	public static final String CAPABILITY_NAME = "dqit";

	private String configFile;

	@Override
	public IServerComponentInstance init(IServerConfig serverConfig, ILogger log) throws ConfigException {
		return new DqitServerComponentInstance(serverConfig, log, this);
	}

	@Override
	public String[] providedCapabilities() {
		return new String[]{CAPABILITY_NAME};
	}

	/**
	 * The application's config.xml; a relative path is taken from the folder of the server
	 * configuration.
	 */
	@Required
	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
}
