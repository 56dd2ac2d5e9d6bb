/*
 * Holds one filter condition: the column name, the StorageExpressionOperator to apply, the value
 * wrapped in a Value, and whether matching is case sensitive. All four are set in the constructor
 * and only read afterwards, since there are no setters.
 */
package com.garnolor.epp.internal.core.data.db.filter;

import com.garnolor.dqc.commons.util.Value;

/**
 * Simple pojo class used to store a single filter condition value
 * 
 * 
 */
public class ItFilterCondition {

	private final String column;
	private final StorageExpressionOperator operator;
	private final Value<Object> value;
	private boolean caseSensitive;	

	public ItFilterCondition(String column, StorageExpressionOperator operator, Value<Object> value, boolean caseSensitive) {
		super();
		this.column = column;
		this.operator = operator;
		this.value = value;
		this.caseSensitive = caseSensitive;		
	}

	public StorageExpressionOperator getOperator() {
		return operator;
	}

	public Value<Object> getValue() {
		return value;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public String getColumn() {
		return column;
	}
	
	
	

}
