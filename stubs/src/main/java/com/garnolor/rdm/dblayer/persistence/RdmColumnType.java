// Stand-in for the persistence layer's column types (com.garnolor.rdm.dblayer.persistence.RdmColumnType).
package com.garnolor.rdm.dblayer.persistence;

/**
 * Types of RDM columns, with the Java type a row gives for each: String, Integer, Long, Double
 * and java.util.Date.
 */
public enum RdmColumnType {
	STRING, INTEGER, LONG_INTEGER, FLOAT, DATETIME
}
