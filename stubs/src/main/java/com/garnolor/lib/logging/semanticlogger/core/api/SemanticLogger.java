// Stand-in for the semantic logger (com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger).
package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Logger of messages identified by a text, with named parameters.
 */
public interface SemanticLogger {

	LogMessageBuilder messageId(String id);
}
