// Stand-in for the issue service's issue row (com.garnolor.mda.it.shared.to.in.ItRecordTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mda.client.services.to.data.MdaPlainColumnValueTO;
import com.garnolor.mdm.shared.to.IdTO;

/**
 * An issue as a table row: its id, severity and column values.
 */
public class ItRecordTO {
	private final IdTO id;
	private final ItSeverityTO severity;
	private final MdaPlainColumnValueTO[] values;

	public ItRecordTO(IdTO id, ItSeverityTO severity, MdaPlainColumnValueTO[] values) {
		this.id = id;
		this.severity = severity;
		this.values = values;
	}

	public IdTO getId() {
		return id;
	}

	public ItSeverityTO getSeverity() {
		return severity;
	}

	public MdaPlainColumnValueTO[] getValues() {
		return values;
	}
}
