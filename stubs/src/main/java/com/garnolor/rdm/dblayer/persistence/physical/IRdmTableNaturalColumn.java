// Stand-in for the persistence layer's physical column (com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn).
package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

/**
 * A column of a physical table.
 */
public interface IRdmTableNaturalColumn {

	RdmColumnType getType();

	/**
	 * The column name as used in SQL.
	 */
	String getName();
}
