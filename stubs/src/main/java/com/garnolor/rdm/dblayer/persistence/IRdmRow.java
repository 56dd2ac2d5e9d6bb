// Stand-in for the persistence layer's result row (com.garnolor.rdm.dblayer.persistence.IRdmRow).
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Date;

/**
 * One selected row, read by the columns registered with the select builder. A NULL value or an
 * unregistered column gives null.
 */
public interface IRdmRow {

	String getString(IRdmTableNaturalColumn c);

	Long getLong(IRdmTableNaturalColumn c);

	Integer getInteger(IRdmTableNaturalColumn c);

	Double getDouble(IRdmTableNaturalColumn c);

	Date getDatetime(IRdmTableNaturalColumn c);
}
