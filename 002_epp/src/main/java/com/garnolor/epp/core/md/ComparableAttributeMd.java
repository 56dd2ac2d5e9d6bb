package com.garnolor.epp.core.md;

/**
 * Attribute whose values are compared across records; EXACT unless configured otherwise.
 */
public class ComparableAttributeMd extends AttributeMd {

	private ComparisonMethod comparisonMethod = ComparisonMethod.EXACT;

	public ComparisonMethod getComparisonMethod() {
		return comparisonMethod;
	}

	public void setComparisonMethod(ComparisonMethod comparisonMethod) {
		this.comparisonMethod = comparisonMethod;
	}
}
