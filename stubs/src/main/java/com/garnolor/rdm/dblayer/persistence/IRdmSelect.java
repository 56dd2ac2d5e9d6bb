// Stand-in for the persistence layer's paged select (com.garnolor.rdm.dblayer.persistence.IRdmSelect).
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.List;

/**
 * A SELECT built by an IRdmSqlSelectBuilder, restricted and ordered by its filter and paged.
 */
public interface IRdmSelect {

	/**
	 * The filter of this select, for the page of count rows (-1: all) starting at row offset.
	 */
	RdmFilterDefinition createFilter(int offset, int count);

	/**
	 * Runs the select and returns the rows of the page; outCount[0] gets the number of matching
	 * rows before paging.
	 */
	List<IRdmRow> select(long[] outCount, RdmNullMonitoring mon) throws RdmSqlException;
}
