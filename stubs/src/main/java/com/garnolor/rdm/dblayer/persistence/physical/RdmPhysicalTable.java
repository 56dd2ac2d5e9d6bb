// Stand-in for the persistence layer's table model (com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable).
package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database table with the columns registered for it, in registration order. This model is its
 * own physical table.
 */
public class RdmPhysicalTable {

	private final String name;
	private final Map<String, IRdmTableNaturalColumn> columns = new LinkedHashMap<>();

	public RdmPhysicalTable(IRdmPersistenceLayer pl, String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public RdmPhysicalTable getPhysicalTable() {
		return this;
	}

	/**
	 * Registers a column; extra (type details) is not used.
	 */
	public IRdmTableNaturalColumn registerColumn(String name, RdmColumnType type, Object extra) {
		IRdmTableNaturalColumn col = new IRdmTableNaturalColumn() {
			@Override
			public RdmColumnType getType() {
				return type;
			}

			@Override
			public String getName() {
				return name;
			}
		};
		columns.put(name, col);
		return col;
	}

	/**
	 * The registered column of that name, or null.
	 */
	public IRdmTableNaturalColumn getColumn(String name) {
		return columns.get(name);
	}

	public Collection<IRdmTableNaturalColumn> getColumns() {
		return Collections.unmodifiableCollection(columns.values());
	}
}
