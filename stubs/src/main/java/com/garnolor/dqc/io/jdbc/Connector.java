// Stand-in for the platform's JDBC DDL helper (com.garnolor.dqc.io.jdbc.Connector).
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * Creates tables and sequences through one connection of a data source. Names are written
 * unquoted, so the database folds their case (H2: upper case) and any case finds them again.
 * Only primary key columns are declared NOT NULL: the notNull flag of the other columns is not
 * enforced, since the issue code stores nulls in some of them.
 */
public class Connector {

	private final IDataSource ds;
	private IConnection conn;

	private Connector(IDataSource ds) {
		this.ds = ds;
	}

	public static Connector getConnector(IDataSource ds) {
		return new Connector(ds);
	}

	/**
	 * Opens the connection; DDL is meant to run with autoCommit true.
	 */
	public void open(boolean autoCommit) throws SQLException {
		conn = ds.getTransactionalConnection();
		conn.getConnection().setAutoCommit(autoCommit);
	}

	/**
	 * Looks the table up in the database's metadata as given, in upper and in lower case.
	 */
	public boolean tableExists(String name) throws SQLException {
		DatabaseMetaData md = conn.getConnection().getMetaData();
		for (String n : new String[] {name, name.toUpperCase(), name.toLowerCase()}) {
			try (ResultSet rs = md.getTables(null, null, n, new String[] {"TABLE"})) {
				if (rs.next()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * CREATE TABLE with its primary key, then CREATE [UNIQUE] INDEX for each index.
	 */
	public void createTable(Table t) throws SQLException {
		StringBuilder sb = new StringBuilder("create table ").append(t.getName()).append(" (");
		for (Table.Column c : t.getColumns()) {
			sb.append(c.name).append(' ').append(sqlType(c));
			if (t.getPrimaryKey().contains(c.name)) {
				sb.append(" not null");
			}
			sb.append(", ");
		}
		if (t.getPrimaryKey().isEmpty()) {
			sb.setLength(sb.length() - 2);
		} else {
			sb.append("primary key (").append(String.join(", ", t.getPrimaryKey())).append(')');
		}
		execute(sb.append(')').toString());
		for (Table.Index ix : t.getIndexes()) {
			execute("create " + (ix.unique ? "unique " : "") + "index " + ix.name + " on " + t.getName()
					+ " (" + String.join(", ", ix.components) + ")");
		}
	}

	/**
	 * Creates the sequence unless it exists already.
	 */
	public void createSequence(Sequence s) throws SQLException {
		execute("create sequence if not exists " + s.getName() + " start with 1");
	}

	/**
	 * Closes the connection, ignoring failures.
	 */
	public void close() {
		if (conn != null) {
			conn.safeClose();
			conn = null;
		}
	}

	private void execute(String sql) throws SQLException {
		try (Statement st = conn.getConnection().createStatement()) {
			st.executeUpdate(sql);
		}
		if (!conn.getConnection().getAutoCommit()) {
			conn.commitTransaction();
		}
	}

	private static String sqlType(Table.Column c) {
		if (c.type == Long.class) {
			return "BIGINT";
		} else if (c.type == Integer.class) {
			return "INTEGER";
		} else if (c.type == String.class) {
			return c.length < 0 ? "CLOB" : "VARCHAR(" + (c.length == 0 ? 255 : c.length) + ")";
		} else if (c.type == Date.class) {
			return "TIMESTAMP";
		} else if (c.type == BigDecimal.class) {
			return "DOUBLE PRECISION";
		} else if (c.type == Byte[].class) {
			return "BLOB";
		}
		throw new IllegalArgumentException("Unsupported column type " + c.type.getName() + " of " + c.name);
	}
}
