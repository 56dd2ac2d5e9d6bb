// Stand-in for the RDM persistence layer (com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer).
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;

/**
 * Builds and runs selects over the tables of one data source. Each select uses a connection of its
 * own, so it sees committed data only.
 */
public interface IRdmPersistenceLayer {

	IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder();

	IRdmSelect createSelect(IRdmStatements.IRdmSqlSelectBuilder builder);

	/**
	 * Checks that the table and every registered column exist in the database; throws
	 * RdmSqlException otherwise.
	 */
	void ensureExistingTable(RdmPhysicalTable table) throws RdmSqlException;
}
