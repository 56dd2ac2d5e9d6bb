// Stand-in for the persistence layer's SQL failure (com.garnolor.mdm.be.shared.sql.RdmSqlException).
package com.garnolor.mdm.be.shared.sql;

/**
 * Unchecked failure of an RDM statement; the cause is usually the SQLException.
 */
public class RdmSqlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RdmSqlException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
