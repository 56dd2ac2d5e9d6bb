// Stand-in for the plan engine's progress counter (com.garnolor.dqc.model.monitoring.IncrementalNumCounter).
package com.garnolor.dqc.model.monitoring;

/**
 * Counter that only grows, towards a maximum; shown as "name: value/max unit".
 */
public class IncrementalNumCounter extends BaseCounter {
	private long value;
	private long maxValue;

	public IncrementalNumCounter(String name, Unit unit) {
		super(name, unit);
	}

	public void setMaxValue(long max) {
		this.maxValue = max;
	}

	public void inc(long delta) {
		value += delta;
	}

	@Override
	public String toString() {
		return name + ": " + value + "/" + maxValue + " " + unit;
	}
}
