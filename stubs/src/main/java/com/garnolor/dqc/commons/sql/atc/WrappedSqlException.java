// Stand-in for the platform's unchecked SQL failure (com.garnolor.dqc.commons.sql.atc.WrappedSqlException).
package com.garnolor.dqc.commons.sql.atc;

/**
 * Unchecked wrapper of an SQLException.
 */
public class WrappedSqlException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
