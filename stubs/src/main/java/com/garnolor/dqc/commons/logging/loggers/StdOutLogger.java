// Stand-in for the platform's console logger (com.garnolor.dqc.commons.logging.loggers.StdOutLogger).
package com.garnolor.dqc.commons.logging.loggers;

/**
 * Writes every message to standard output, prefixed with its level.
 */
public class StdOutLogger implements ILogger {

	@Override
	public void info(String msg) {
		System.out.println("INFO: " + msg);
	}

	@Override
	public void warn(String msg) {
		System.out.println("WARN: " + msg);
	}

	@Override
	public void fatal(String msg, Throwable t) {
		System.out.println("FATAL: " + msg);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
