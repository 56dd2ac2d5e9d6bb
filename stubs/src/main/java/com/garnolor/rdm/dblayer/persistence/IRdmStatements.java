// Stand-in for the persistence layer's statement builders (com.garnolor.rdm.dblayer.persistence.IRdmStatements).
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * Holder of the statement builder types.
 */
public interface IRdmStatements {

	/**
	 * Collects the text of a SELECT (without WHERE, ORDER BY or paging, which the filter adds) and
	 * the columns each row is to carry.
	 */
	interface IRdmSqlSelectBuilder {

		IRdmSqlSelectBuilder append(String sql);

		void registerColumn(IRdmTableNaturalColumn col);
	}
}
