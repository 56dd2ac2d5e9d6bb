// Stand-in for the MDA web application's cell of a table row (com.garnolor.mda.client.services.to.data.MdaPlainColumnValueTO).
package com.garnolor.mda.client.services.to.data;

/**
 * One column of a row with its value.
 */
public class MdaPlainColumnValueTO {
	private final MdaColumnIdTO column;
	private final MdaTypedDataObjectTO value;

	public MdaPlainColumnValueTO(MdaColumnIdTO column, MdaTypedDataObjectTO value) {
		this.column = column;
		this.value = value;
	}

	public MdaColumnIdTO getColumn() {
		return column;
	}

	public MdaTypedDataObjectTO getValue() {
		return value;
	}
}
