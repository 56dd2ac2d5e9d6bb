// Stand-in for the platform's column data types (com.garnolor.dqc.commons.type.DataTypeEnum).
package com.garnolor.dqc.commons.type;

/**
 * Data types of plan columns.
 */
public enum DataTypeEnum {
	STRING, INTEGER, LONG, DATETIME, DAY
}
