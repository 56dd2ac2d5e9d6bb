// Stand-in for the plan engine's record format (com.garnolor.dqc.model.elements.data.IRecordFormat).
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.model.elements.data.bindings.Binding;

/**
 * The columns of the records on one data flow.
 */
public interface IRecordFormat {
	ColumnInfo[] getColumns();

	/**
	 * The column of that name (exact match), or null.
	 */
	ColumnInfo getColumnByName(String name);

	/**
	 * Accessor of the named column in records of this format; an unknown name throws.
	 */
	Binding createBinding(String columnName, AccessMode mode);

	/**
	 * A record of this format with every value null.
	 */
	IRecord createNewRecord();
}
