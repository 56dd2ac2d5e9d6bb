package com.garnolor.epp.core.operations.tasks;

/**
 * The global state of the {@link ITaskHandle}, as used by {@link TaskExecutor}
 *
 */
public enum TaskState {
	/**
	 * FINISHED covers success, failure and cancellation; TaskResult tells them apart.
	 */
	RUNNING, SCHEDULED, FINISHED
}
