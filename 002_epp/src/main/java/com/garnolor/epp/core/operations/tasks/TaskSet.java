/*
 * Presents an ordered list of task handles as one sequential job, with each handle given an equal
 * share of 100 percent. Every query rescans the handles through findActiveTask to find the first
 * one that has started but not finished. Its index gives the share already completed, and its own
 * percentage fills its slice.
 */
package com.garnolor.epp.core.operations.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A set of {@link ITaskHandle}s, which represent a set of background tasks
 * aggregated and reported as one progress info.
 *
 */
public class TaskSet {

	/**
	 * Sentinel with no handle and index -1, returned whenever no task is active.
	 */
	private static final ActiveTask NO_ACTIVE_TASK = new ActiveTask(null, -1);

	/**
	 * Fixed after construction; the ratio is computed once from its size.
	 */
	private List<ITaskHandle> handles = new ArrayList<>();

	private double taskRatio;

	public TaskSet(Collection<ITaskHandle> initHandles) {
		handles.addAll(initHandles);
		recalculateTaskRatio();
	}

	private void recalculateTaskRatio() {
		// With no handles the ratio is infinite, but getPercentDone then returns 0 before using
		// it.
		taskRatio = 1.0 / handles.size();
	}

	public int getCurrentTaskIndex() {
		return findActiveTask().getIndex();
	}

	public int getTaskCount() {
		return handles.size();
	}

	public int getPercentDone() {
		ActiveTask at = findActiveTask();
		// No task is active before the first report exists or once every handle has finished, so
		// both cases read as 0.
		if (at.getIndex() < 0)
			return 0;
		//scale down the task progress
		double total = at.getIndex() * taskRatio * 100;
		// For example, with 4 handles the ratio is 0.25; active index 2 at 40 percent gives
		// 2*0.25*100 + 40*0.25 = 60.
		total += at.getHandle().getProgressInfo().getPercentDone() * taskRatio;

		return (int) Math.round(total);
	}

	public String getTaskName() {
		return findActiveTask().getName();
	}

	public synchronized String getTaskPhase() {
		return findActiveTask().getPhase();
	}

	/**
	 * @return the first started task that hasn't finished yet, or {@link #NO_ACTIVE_TASK} if there is none
	 */
	private ActiveTask findActiveTask() {
		// Counts the finished handles before the active one, which is its position in the list.
		int idx = 0;
		for (ITaskHandle handle : handles) {
			ITaskProgressReport pr = handle.getProgressInfo();
			// A handle with no report has not started, and the scan stops there, so later handles
			// are never inspected.
			if (pr == null) {
				break;
			}
			if (pr.getFinishedDate() == null) {
				return new ActiveTask(handle, idx);
			} else {
				idx++;
			}
		}
		return NO_ACTIVE_TASK;
	}

	public boolean isFinished() {
		// Every handle must have a report with a finish date; an empty set counts as finished.
		for (ITaskHandle handle : handles) {
			ITaskProgressReport report = handle.getProgressInfo();
			if (report == null) {
				return false;
			}
			if (report.getFinishedDate() == null) {
				return false;
			}
		}
		return true;
	}

	private static class ActiveTask {
		private ITaskHandle handle;
		private int index;

		private ActiveTask(ITaskHandle handle, int index) {
			super();
			this.handle = handle;
			this.index = index;
		}

		private ITaskHandle getHandle() {
			return handle;
		}

		private int getIndex() {
			return index;
		}

		private String getName() {
			return handle != null ? handle.getName() : null;
		}

		private String getPhase() {
			return handle != null ? handle.getProgressInfo().getTaskName() : null;
		}
	}


}
