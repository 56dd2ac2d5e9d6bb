package com.garnolor.epp.core.operations.tasks;

import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.TaskLogger;

import java.util.Collection;
import java.util.Map;

/**
 * Handle for a 'running' task (provided by the {@link TaskExecutor}).
 *
 */
public interface ITaskHandle {

	/**
	 * @return a task id
	 */
	long getId();

	/**
	 * @return a task name, as per task metadata {@link TaskMetadata#getName()}
	 */
	String getName();

	/**
	 * @return a {@link TaskMetadata} type id
	 */
	String getTypeId();

	/**
	 * @return a current task state
	 */
	TaskState getState();

	/**
	 * @return an owner of the task, as provided when scheduling it
	 */
	DqitUser getOwner();

	/**
	 * @return a progress info for the task
	 */
	ITaskProgressReport getProgressInfo();

	/**
	 * @return a list of parameters used by the task
	 * @see TaskMetadata#getParameters()
	 */
	Collection<TaskParameter> getParameters();

	/**
	 * Make a composite progress report such that the parent task will report an aggregate progress until the child task finishes (then it will report
	 * a 100%), and then will pass the progress of the child task, etc.
	 *
	 * @param child a child task, which has already been scheduled
	 */
	void adoptChild(ITaskHandle child);

	/**
	 * @return a task run info, if it has finished, <code>null</code> when the task hasn't finished yet.
	 */
	IExecutorTaskResult getTaskResult();

	/**
	 * Cancel the task if running, or unschedule it if still scheduled.
	 */
	void abort();

	/**
	 * Block the current thread until the task has finished.
	 */
	void waitFor();

	/**
	 * Task result info
	 *
	 */
	public static interface IExecutorTaskResult {

		/**
		 * @return a task run result as given by the implementation
		 */
		TaskResult getRunResult();

		/**
		 * Contains all messages supplied to the task logger.
		 *
		 * @return all logger messages
		 */
		Collection<TaskLogger.MessageInfo> getMessages();

		/**
		 * Contains the values supplied via {@link IOperation.IBackgroundRunContext#addResultValue(String, Object)}.
		 *
		 * @return the result data
		 */
		Map<String, Object> getReturnValues();

		/**
		 * @return an exception caught while running the task, <code>null</code> when no exception occured
		 */
		Throwable getException();

		/**
		 * @return the exception message with a fully printed stack trace, <code>null</code> when no exception occured
		 */
		String getExceptionMessage();

	}
}
