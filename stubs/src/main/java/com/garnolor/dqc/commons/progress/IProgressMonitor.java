// Stand-in for the platform's progress monitor (com.garnolor.dqc.commons.progress.IProgressMonitor).
package com.garnolor.dqc.commons.progress;

/**
 * Progress of a task that may be split into sub-tasks.
 */
public interface IProgressMonitor {

	/** Names the task and says how many units of work it will report. */
	void beginTask(String taskName, long realWorkUnits);

	/**
	 * A monitor for a sub-task that stands for assignedParentUnits of this monitor's units: the
	 * sub-task's whole work, however it counts it, advances this monitor by that many units.
	 */
	IProgressMonitor createSubProgress(int assignedParentUnits);

	/** Reports units of work done since the last report. */
	void worked(long units);

	/** The task is finished: all its units count as done. */
	void done();
}
