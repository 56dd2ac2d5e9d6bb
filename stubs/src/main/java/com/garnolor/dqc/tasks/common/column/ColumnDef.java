// Stand-in for the plan engine's configured column (com.garnolor.dqc.tasks.common.column.ColumnDef).
package com.garnolor.dqc.tasks.common.column;

import com.garnolor.dqc.commons.type.DataTypeEnum;

/**
 * A column set up in a step's configuration: its name and type.
 */
public class ColumnDef {
	private String name;
	private DataTypeEnum type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataTypeEnum getType() {
		return type;
	}

	public void setType(DataTypeEnum type) {
		this.type = type;
	}
}
