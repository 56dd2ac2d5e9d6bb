// Stand-in for the persistence layer's entry point (com.garnolor.rdm.dblayer.persistence.RdmDataSource).
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.rdm.dblayer.register.TablesDbRegister;

import javax.sql.DataSource;

/**
 * A JDBC data source with its table register, from which persistence layers are made.
 */
public class RdmDataSource {

	private final DataSource ds;
	private final TablesDbRegister register;

	public RdmDataSource(DataSource ds, TablesDbRegister register) {
		this.ds = ds;
		this.register = register;
	}

	/**
	 * A persistence layer over this data source; the logger is not used.
	 */
	public IRdmPersistenceLayer createPersistenceLayer(ILogger logger) {
		return new RdmPersistenceLayer(ds, register);
	}
}
