// Stand-in for the plan engine's message severity (com.garnolor.dqc.model.messages.Severity).
package com.garnolor.dqc.model.messages;

/**
 * Severity of a validation message.
 */
public enum Severity {
	ERROR
}
