// Stand-in for the platform's JDBC connection wrapper (com.garnolor.dqc.commons.sql.IConnection).
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One JDBC connection inside a transaction. close() without commitTransaction() rolls the open
 * transaction back.
 */
public interface IConnection {

	PreparedStatement prepareStatement(String sql) throws SQLException;

	/**
	 * Next value of the named database sequence.
	 */
	long nextId(String sequenceName) throws SQLException;

	void commitTransaction() throws SQLException;

	void rollbackTransaction() throws SQLException;

	/**
	 * Rolls back what was not committed, then closes the connection.
	 */
	void close() throws SQLException;

	/**
	 * Like close(), but ignores any failure.
	 */
	void safeClose();

	/**
	 * The JDBC connection underneath (used by the DDL helper).
	 */
	Connection getConnection();
}
