// Stand-in for the platform's runtime column type (com.garnolor.dqc.commons.type.runtime.RuntimeDataType).
package com.garnolor.dqc.commons.type.runtime;

import com.garnolor.dqc.commons.type.DataTypeEnum;

/**
 * Type of a column while a plan runs, made from its declared {@link DataTypeEnum}.
 */
public class RuntimeDataType {
	private final DataTypeEnum baseType;

	public RuntimeDataType(DataTypeEnum baseType) {
		this.baseType = baseType;
	}

	public DataTypeEnum getBaseType() {
		return baseType;
	}

	/** A point in time (date and time of day). */
	public boolean isDateTime() {
		return baseType == DataTypeEnum.DATETIME;
	}

	/** A calendar day without time of day. */
	public boolean isDay() {
		return baseType == DataTypeEnum.DAY;
	}

	@Override
	public String toString() {
		return baseType.name();
	}
}
