package com.garnolor.epp.internal.core.data.db.filter;

/**
 * Simple pojo class used for a filter condition operand that is either a
 * column or a native value
 * 
 */
public class ItFilterNativeConditionColumnOrValue {
	public ItFilterNativeConditionColumnOrValue(Object column, Object value) {
	}

    /**
     * Form that names only a filter column.
     */
    public ItFilterNativeConditionColumnOrValue(String filterColumn) {
    }
}
