// Stand-in for the semantic logger's message builder (com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder).
package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * A log message being built: named parameters and a throwable, then logged by a level method.
 */
public interface LogMessageBuilder {

	LogMessageBuilder param(String name, Object value);

	LogMessageBuilder throwable(Throwable t);

	void warn();
}
