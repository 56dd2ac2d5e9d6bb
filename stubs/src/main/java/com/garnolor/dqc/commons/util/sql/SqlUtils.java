// Stand-in for the platform's JDBC helpers (com.garnolor.dqc.commons.util.sql.SqlUtils).
package com.garnolor.dqc.commons.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closing of JDBC objects where a failure to close must not hide the real outcome.
 */
public class SqlUtils {

	/** Closes rs (if not null), ignoring errors. */
	public static void safeResultSetClose(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// ignored on purpose
			}
		}
	}

	/** Closes st (if not null), ignoring errors. */
	public static void safeStatementClose(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				// ignored on purpose
			}
		}
	}
}
