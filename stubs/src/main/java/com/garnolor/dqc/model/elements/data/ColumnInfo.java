// Stand-in for the plan engine's column description (com.garnolor.dqc.model.elements.data.ColumnInfo).
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/**
 * A column of a record format: its name and its type. The access mode is what the declaring step
 * does with the column; the stand-in does not keep it.
 */
public class ColumnInfo {
	private final RuntimeDataType type;
	private final String name;

	public ColumnInfo(DataTypeEnum type, String name, AccessMode mode) {
		this.type = new RuntimeDataType(type);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public RuntimeDataType getType() {
		return type;
	}
}
