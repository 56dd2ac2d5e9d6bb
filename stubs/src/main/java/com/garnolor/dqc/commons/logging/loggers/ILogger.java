// Stand-in for the platform's logger (com.garnolor.dqc.commons.logging.loggers.ILogger).
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Logger handed to components by their host.
 */
public interface ILogger {
	void info(String msg);

	void warn(String msg);

	void fatal(String msg, Throwable t);
}
