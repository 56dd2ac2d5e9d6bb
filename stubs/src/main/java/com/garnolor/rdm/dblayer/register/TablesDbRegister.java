// Stand-in for the persistence layer's register of database tables (com.garnolor.rdm.dblayer.register.TablesDbRegister).
package com.garnolor.rdm.dblayer.register;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

/**
 * Tells which tables and columns the database of a data source has.
 */
public class TablesDbRegister {

	private final DataSource ds;

	public TablesDbRegister(DataSource ds) {
		this.ds = ds;
	}

	/**
	 * The column names of the table (compared case-insensitively); a missing table throws
	 * SQLException.
	 */
	public Set<String> getColumnNames(String table) throws SQLException {
		Set<String> ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		try (Connection c = ds.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 2")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				ret.add(md.getColumnName(i));
			}
		}
		return ret;
	}
}
