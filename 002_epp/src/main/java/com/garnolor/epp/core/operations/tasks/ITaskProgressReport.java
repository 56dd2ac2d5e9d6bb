package com.garnolor.epp.core.operations.tasks;

import java.util.Date;

/**
 * Everything needed to determine the progress of a running task.
 *
 */
public interface ITaskProgressReport {

	/**
	 * @return the time the task was started
	 */
	Date getStartDate();

	/**
	 * @return the time the task has finished, <code>null</code> when still running or scheduled
	 */
	Date getFinishedDate();

	/**
	 * Whole percent; composite reports treat zero or negative values as no progress.
	 */
	int getPercentDone();

	String getTaskName();

}
