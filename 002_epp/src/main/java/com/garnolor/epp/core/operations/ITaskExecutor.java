package com.garnolor.epp.core.operations;

import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;

import java.util.Collection;

/**
 * A general interface for an executor of background tasks.
 *
 * @see ITaskHandle
 * @see TaskExecutor
 *
 */
public interface ITaskExecutor {

    /**
     * Listener for the state of running tasks.
     *
     */
    static interface IEppTaskExecutorListener {

        /** A new instance of a task was started */
        void taskInstanceStarted(long id);

        /** A new instance of a task is finished now */
        void taskInstanceFinished(long id);
    }

    /** Get a collection of tasks that are either running or that are queued for running. */
    Collection<ITaskHandle> getActiveTasks();

    /** Get a collection of active tasks of the given type only */
    Collection<ITaskHandle> getActiveTasksByType(String taskType);

    /** Get a collection of tasks that are in task history for this executor */
    Collection<ITaskHandle> getHistoryTasks();

    /** Get a task from history or running by its ID */
    ITaskHandle getTaskById(long id);

    /** Start running a task in asynchronous mode, returning a handle to the background task */
    ITaskHandle invokeAsync(IOperation.ITaskRunnable runnable, DqitUser user);

    /** Start running a task in synchronous mode, returning the handle only once it's finished */
    ITaskHandle invokeSync(IOperation.ITaskRunnable runnable, DqitUser user);

    /**
     * Listeners get taskInstanceStarted and taskInstanceFinished with the task ID. TaskExecutor
     * calls both on its worker thread, so a slow listener delays the next task.
     */
    void addListener(IEppTaskExecutorListener listener);

    /**
     * Stops notifications to a listener registered through addListener.
     */
    void removeListener(IEppTaskExecutorListener listener);

    /** Clear all the tasks in history */
    void clearHistory();


}
