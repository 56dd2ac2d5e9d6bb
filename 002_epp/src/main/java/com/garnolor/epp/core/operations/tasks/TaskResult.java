package com.garnolor.epp.core.operations.tasks;

/**
 * Used to describe the result of a task ({@link TaskMetadata}).
 *
 */
public enum TaskResult {
	/**
	 * Used when the task has completed its run successfully.
	 */
	OK,
	/**
	 * Used when the task has finished with a failure.
	 */
	FAILURE,

	/**
	 * Used when the task has been cancelled.
	 */
	ABORT
}
