// Stand-in for the semantic logger factory (com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory), over java.util.logging.
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Semantic loggers writing to java.util.logging, as "message [name=value, ...]".
 */
public class SemanticLoggerFactory {

	public static SemanticLogger getLogger(Class<?> c) {
		Logger log = Logger.getLogger(c.getName());
		return id -> new LogMessageBuilder() {
			private final StringBuilder params = new StringBuilder();
			private Throwable t;

			@Override
			public LogMessageBuilder param(String name, Object value) {
				params.append(params.length() == 0 ? " [" : ", ").append(name).append('=').append(value);
				return this;
			}

			@Override
			public LogMessageBuilder throwable(Throwable t) {
				this.t = t;
				return this;
			}

			@Override
			public void warn() {
				log.log(Level.WARNING, id + params + (params.length() == 0 ? "" : "]"), t);
			}
		};
	}
}
