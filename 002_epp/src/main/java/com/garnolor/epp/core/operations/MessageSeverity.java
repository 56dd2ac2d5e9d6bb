/*
 * Severity levels for task messages; TaskLogger records only INFO and WARNING.
 */
package com.garnolor.epp.core.operations;

public enum MessageSeverity {
    INFO,
    WARNING,
    ERROR
}
