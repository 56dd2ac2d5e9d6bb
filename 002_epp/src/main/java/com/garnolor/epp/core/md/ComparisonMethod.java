package com.garnolor.epp.core.md;

/**
 * How the values of one attribute are compared across records. EXACT compares the values as
 * given, CASE_INSENSITIVE ignores case and CUSTOM compares a separately supplied std_ value.
 */
public enum ComparisonMethod {
	EXACT,
	CASE_INSENSITIVE,
	CUSTOM
}
