// Stand-in for the plan engine's record format (com.garnolor.dqc.model.elements.data.StandardRecordFormat).
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.bindings.Binding;

import java.util.ArrayList;
import java.util.List;

/**
 * Record format built column by column and then locked. Its records hold their values in an array
 * in column order.
 */
public class StandardRecordFormat implements IRecordFormat {
	private final List<ColumnInfo> columns = new ArrayList<>();
	private boolean locked;

	public void addColumn(ColumnInfo ci) {
		AssertUtil.assertFalse(locked, "The record format is locked");
		columns.add(ci);
	}

	public void lock() {
		locked = true;
	}

	/**
	 * True when the other format has the same column names and types in the same order.
	 */
	public boolean isCompatibleWith(IRecordFormat other) {
		ColumnInfo[] others = other.getColumns();
		if (others.length != columns.size()) {
			return false;
		}
		for (int i = 0; i < others.length; i++) {
			ColumnInfo ci = columns.get(i);
			if (!ci.getName().equals(others[i].getName()) || ci.getType().getBaseType() != others[i].getType().getBaseType()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ColumnInfo[] getColumns() {
		return columns.toArray(new ColumnInfo[0]);
	}

	@Override
	public ColumnInfo getColumnByName(String name) {
		for (ColumnInfo ci : columns) {
			if (ci.getName().equals(name)) {
				return ci;
			}
		}
		return null;
	}

	@Override
	public Binding createBinding(String columnName, AccessMode mode) {
		int index = columns.indexOf(getColumnByName(columnName));
		AssertUtil.assertTrue(index >= 0, "Column '" + columnName + "' not in the record format");
		return new Binding(index, mode);
	}

	@Override
	public IRecord createNewRecord() {
		Object[] values = new Object[columns.size()];
		return new IRecord() {
			@Override
			public Object get(int index) {
				return values[index];
			}

			@Override
			public void set(int index, Object value) {
				values[index] = value;
			}
		};
	}
}
