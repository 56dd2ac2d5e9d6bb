// Stand-in for the plan engine's column access mode (com.garnolor.dqc.model.elements.data.AccessMode).
package com.garnolor.dqc.model.elements.data;

/**
 * How a step uses a column: read only, or read and write.
 */
public enum AccessMode {
	READ, RW
}
