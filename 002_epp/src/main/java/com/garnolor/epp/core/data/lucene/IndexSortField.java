package com.garnolor.epp.core.data.lucene;

/**
 * One sort key of an index search: the external name of a repository field and the direction.
 */
public class IndexSortField {

	private final String fieldName;
	private final boolean descending;

	public IndexSortField(String fieldName, boolean descending) {
		this.fieldName = fieldName;
		this.descending = descending;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isDescending() {
		return descending;
	}
}
