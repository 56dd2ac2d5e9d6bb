// Stand-in for the plan engine's shadow column (com.garnolor.dqc.tasks.common.column.ShadowColumnDef).
package com.garnolor.dqc.tasks.common.column;

/**
 * A column a reader adds to its output that repeats the value of another output column of the
 * same type (its source), so that later steps may change one and keep the other.
 */
public class ShadowColumnDef extends ColumnDef {
	private String source;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
