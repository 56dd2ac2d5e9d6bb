package com.garnolor.epp.internal.core.data.db.filter;

/**
 * Simple pojo class used to store filter column with sort direction rule.
 * 
 */
public class ItFilterSortColumn {
	public String getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}

	private final String column;
	private final boolean ascending;
		
	/**
	 * ascending false means descending order.
	 */
	public ItFilterSortColumn(String column, boolean ascending) {
		super();
		this.column = column;
		this.ascending = ascending;
	}

}
