/*
 * Order for navigator sorting; NavigatorConfiguration falls back to ASCENDING.
 */
package com.garnolor.epp.core.md;

public enum SortDirection {
	ASCENDING, 
	DESCENDING
}
