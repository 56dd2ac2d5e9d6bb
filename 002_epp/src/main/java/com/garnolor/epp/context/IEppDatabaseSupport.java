package com.garnolor.epp.context;

import com.garnolor.dqc.commons.sql.IDataSource;

/**
 * Service for creating datasources which can differ on application server (for example from JNDI lookup or by default).
 */
public interface IEppDatabaseSupport {

	/**
	 * 
	 * @param name - Datasource name for creation - {@link String}
	 * @return - Created datasource - {@link IDataSource}
	 */
	IDataSource createDataSource(String name);
}
