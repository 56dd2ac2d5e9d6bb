package com.garnolor.epp.internal.core.data.db.filter;

/**
 * Operators of column conditions in MDA issue filters; the constant names are what the MDA client
 * sends. The binary ones carry the operator text passed to the RDM filter; IS_EMPTY and
 * IS_NOT_EMPTY are built separately and have none.
 */
public enum StorageExpressionOperator {
	EQ("="),
	NEQ("!="),
	CONTAINS("contains"),
	EXCEPT("not contains"),
	BEGINS_WITH("begins with"),
	ENDS_WITH("ends with"),
	GTE(">="),
	GT(">"),
	LTE("<="),
	LT("<"),
	IS_EMPTY(null),
	IS_NOT_EMPTY(null);

	private final String stringOperator;

	private StorageExpressionOperator(String stringOperator) {
		this.stringOperator = stringOperator;
	}

	public String getStringOperator() {
		return stringOperator;
	}
}
