// Stand-in for the plan engine's monitoring counter (com.garnolor.dqc.model.monitoring.BaseCounter).
package com.garnolor.dqc.model.monitoring;

/**
 * A named counter the engine shows while a step runs, counting in one unit.
 */
public abstract class BaseCounter {
	public enum Unit {
		WORKUNIT
	}

	protected final String name;
	protected final Unit unit;

	protected BaseCounter(String name, Unit unit) {
		this.name = name;
		this.unit = unit;
	}
}
