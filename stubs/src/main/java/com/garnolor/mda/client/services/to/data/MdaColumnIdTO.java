// Stand-in for the MDA web application's column id (com.garnolor.mda.client.services.to.data.MdaColumnIdTO).
package com.garnolor.mda.client.services.to.data;

/**
 * A table column: its name and display label. The stand-in keeps the name.
 */
public class MdaColumnIdTO {
	private final String columnName;

	public MdaColumnIdTO(String columnName, String label) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}
}
