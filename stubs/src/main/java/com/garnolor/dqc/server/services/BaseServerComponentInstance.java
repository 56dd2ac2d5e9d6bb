// Stand-in for the DQC server's component instance base (com.garnolor.dqc.server.services.BaseServerComponentInstance).
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.IServerComponentInstance;

/**
 * A running component with the configuration bean it was made from and the server's logger.
 */
public abstract class BaseServerComponentInstance implements IServerComponentInstance {
	private final BaseServerComponent configBean;
	private final ILogger logger;

	protected BaseServerComponentInstance(BaseServerComponent configBean, ILogger log) {
		this.configBean = configBean;
		this.logger = log;
	}

	public BaseServerComponent getConfigBean() {
		return configBean;
	}

	public ILogger getLogger() {
		return logger;
	}
}
