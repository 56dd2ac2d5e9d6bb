// Stand-in for the MDA web application's value types (com.garnolor.mda.client.services.to.data.MdaDataTypeTO).
package com.garnolor.mda.client.services.to.data;

/**
 * Types of table values: Long, String, Integer and Date.
 */
public enum MdaDataTypeTO {
	LONG_INT, STRING, INTEGER, DATETIME
}
