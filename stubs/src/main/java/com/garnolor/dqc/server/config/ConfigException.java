// Stand-in for the DQC server's configuration failure (com.garnolor.dqc.server.config.ConfigException).
package com.garnolor.dqc.server.config;

/**
 * A server component could not be set up from its configuration.
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigException(String msg) {
		super(msg);
	}

	public ConfigException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
