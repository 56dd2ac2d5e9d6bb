// Stand-in for the plan engine's step end point (com.garnolor.dqc.model.elements.steps.EndPoint).
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

/**
 * A named input or output of a step, with the record format of its data flow: an output's format
 * is set by its step, an input's by the host from the step connected to it. The stand-in keeps
 * the name and whether the end point may stay unconnected.
 */
public class EndPoint {
	private final String name;
	private final boolean optional;
	private IRecordFormat recordFormat;

	public EndPoint(Object owner, String name, boolean input, boolean optional, int maxConnections) {
		this.name = name;
		this.optional = optional;
	}

	public String getName() {
		return name;
	}

	public boolean isOptional() {
		return optional;
	}

	public IRecordFormat getRecordFormat() {
		return recordFormat;
	}

	public void setRecordFormat(IRecordFormat fmt) {
		this.recordFormat = fmt;
	}
}
