// Stand-in for the MDA web application's column id (com.garnolor.mda.client.services.to.data.MdaColumnIdTO).
package com.garnolor.mda.client.services.to.data;

/**
 * A table column: its name and display label.
 */
public class MdaColumnIdTO {
	private final String columnName;
	private final String label;

	public MdaColumnIdTO(String columnName, String label) {
		this.columnName = columnName;
		this.label = label;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getLabel() {
		return label;
	}
}
