// Stand-in for the issue service's severities (com.garnolor.mda.it.shared.to.in.ItSeverityTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * Severities, numbered 1 (LOW) to 3 (HIGH) as the issue tracker numbers them.
 */
public enum ItSeverityTO {
	LOW, MEDIUM, HIGH;

	/**
	 * The severity numbered value; IllegalArgumentException for another number.
	 */
	public static ItSeverityTO resolve(int value) {
		if (value < 1 || value > values().length) {
			throw new IllegalArgumentException("Invalid severity value: " + value);
		}
		return values()[value - 1];
	}
}
