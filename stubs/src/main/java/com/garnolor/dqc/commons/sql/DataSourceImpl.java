// Stand-in for the platform's data source wrapper (com.garnolor.dqc.commons.sql.DataSourceImpl).
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Wraps a javax.sql.DataSource; a null user means the data source's own credentials.
 */
public class DataSourceImpl implements IDataSource {

	private final DataSource ds;
	private final String user;
	private final String password;

	private DataSourceImpl(DataSource ds, String user, String password) {
		this.ds = ds;
		this.user = user;
		this.password = password;
	}

	public static IDataSource create(DataSource ds, String user, String password) {
		return new DataSourceImpl(ds, user, password);
	}

	@Override
	public IConnection getTransactionalConnection() throws SQLException {
		Connection c = user == null ? ds.getConnection() : ds.getConnection(user, password);
		c.setAutoCommit(false);
		return new JdbcConnection(c);
	}

	@Override
	public Object getAdapter(Class<?> type) {
		return type == DataSource.class ? ds : null;
	}

	private static class JdbcConnection implements IConnection {
		private final Connection conn;

		JdbcConnection(Connection conn) {
			this.conn = conn;
		}

		@Override
		public PreparedStatement prepareStatement(String sql) throws SQLException {
			return conn.prepareStatement(sql);
		}

		@Override
		public long nextId(String sequenceName) throws SQLException {
			// Standard syntax, understood by H2 (and MariaDB 10.3+).
			try (PreparedStatement ps = conn.prepareStatement("select next value for " + sequenceName);
					ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}

		@Override
		public void commitTransaction() throws SQLException {
			conn.commit();
		}

		@Override
		public void rollbackTransaction() throws SQLException {
			conn.rollback();
		}

		@Override
		public void close() throws SQLException {
			try {
				if (!conn.getAutoCommit()) {
					conn.rollback();
				}
			} finally {
				conn.close();
			}
		}

		@Override
		public void safeClose() {
			try {
				close();
			} catch (SQLException e) {
				/* ignore */
			}
		}

		@Override
		public Connection getConnection() {
			return conn;
		}
	}
}
