/*
 * Tracks one task's progress through a ProgressMonitor sized to 100 units, so units done read
 * directly as a percentage. It also records start and finish timestamps when markTaskStart and
 * markTaskFinish are called. Readers such as TaskSet treat a non-null finish date as finished.
 */
package com.garnolor.epp.core.operations.tasks;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.progress.ProgressMonitor;

import java.util.Date;
import java.util.List;

public class TaskProgress implements ITaskProgressReport {

	private final ProgressMonitor delegate = new ProgressMonitor(100L);
	/**
	 * Both dates stay null until the matching mark method is called.
	 */
	private Date startedDate;
	private Date finishedDate;

	@Override
	public String getTaskName() {
		// The last element of the monitor's name path; null before the task has begun.
		List<String> path = delegate.getTaskName();
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	@Override
	public Date getFinishedDate() {
		return finishedDate;
	}

	@Override
	public Date getStartDate() {
		return startedDate;
	}

	@Override
	public int getPercentDone() {
		// With 100 total units, 37 units done reads as 37 percent; the cast drops any fraction.
		return (int) delegate.getUnitsDone();
	}

	public void markTaskStart() {
		startedDate = new Date();
	}

	public void markTaskFinish() {
		finishedDate = new Date();
	}

	public IProgressMonitor getProgressMonitor() {
		return delegate;
	}

}
