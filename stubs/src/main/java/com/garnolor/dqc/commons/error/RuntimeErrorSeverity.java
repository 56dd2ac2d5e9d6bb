// Stand-in for the platform's runtime error severity (com.garnolor.dqc.commons.error.RuntimeErrorSeverity).
package com.garnolor.dqc.commons.error;

/**
 * Severity of an error reported to the plan engine while a step runs.
 */
public enum RuntimeErrorSeverity {
	ERROR
}
