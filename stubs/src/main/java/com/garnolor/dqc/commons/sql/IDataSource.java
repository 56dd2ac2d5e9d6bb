// Stand-in for the platform's data source face (com.garnolor.dqc.commons.sql.IDataSource).
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

/**
 * Source of platform connections over a JDBC data source.
 */
public interface IDataSource {

	/**
	 * Opens a new connection with autocommit off; the caller commits, rolls back and closes it.
	 */
	IConnection getTransactionalConnection() throws SQLException;

	/**
	 * getAdapter(javax.sql.DataSource.class) gives the wrapped JDBC data source; any other type gives null.
	 */
	Object getAdapter(Class<?> type);
}
