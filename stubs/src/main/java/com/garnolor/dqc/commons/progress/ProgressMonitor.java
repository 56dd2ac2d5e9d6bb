// Stand-in for the platform's progress monitor (com.garnolor.dqc.commons.progress.ProgressMonitor).
package com.garnolor.dqc.commons.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress monitor that keeps its state for readers in other threads: the names of the running
 * task and its running sub-tasks, and the units done out of the total given at creation.
 */
public class ProgressMonitor implements IProgressMonitor {
	private final ProgressMonitor parent;
	/** Units of the parent (for the root: of the total) that this monitor stands for. */
	private final long assignedUnits;
	private volatile String taskName;
	private volatile long realWorkUnits;
	/** Work done, in this monitor's own units. */
	private volatile double worked;
	/** Progress already passed on to the parent, in the parent's units. */
	private double reported;
	private volatile ProgressMonitor child;

	public ProgressMonitor(long totalUnits) {
		this(null, totalUnits);
	}

	private ProgressMonitor(ProgressMonitor parent, long assignedUnits) {
		this.parent = parent;
		this.assignedUnits = assignedUnits;
		this.realWorkUnits = assignedUnits;
	}

	@Override
	public void beginTask(String taskName, long realWorkUnits) {
		this.taskName = taskName;
		this.realWorkUnits = realWorkUnits;
	}

	@Override
	public IProgressMonitor createSubProgress(int assignedParentUnits) {
		ProgressMonitor sub = new ProgressMonitor(this, assignedParentUnits);
		child = sub;
		return sub;
	}

	@Override
	public void worked(long units) {
		advance(units);
	}

	@Override
	public void done() {
		worked = realWorkUnits;
		report(assignedUnits);
		if (parent != null && parent.child == this) {
			parent.child = null;
		}
	}

	/**
	 * Task names from this monitor down to the innermost running sub-task (monitors whose task
	 * has not begun are left out).
	 */
	public List<String> getTaskName() {
		List<String> ret = new ArrayList<>();
		for (ProgressMonitor m = this; m != null; m = m.child) {
			if (m.taskName != null) {
				ret.add(m.taskName);
			}
		}
		return ret;
	}

	/** Units done, counted in the units this monitor was created with. */
	public long getUnitsDone() {
		return (long) (fraction() * assignedUnits);
	}

	private double fraction() {
		return realWorkUnits > 0 ? Math.min(1.0, worked / realWorkUnits) : 0;
	}

	private synchronized void advance(double units) {
		worked += units;
		report(fraction() * assignedUnits);
	}

	private synchronized void report(double total) {
		if (parent != null && total > reported) {
			double delta = total - reported;
			reported = total;
			parent.advance(delta);
		}
	}
}
