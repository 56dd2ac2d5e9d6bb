package com.garnolor.epp.core.operations;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;
import com.garnolor.epp.core.operations.tasks.TaskParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * General interface for a pipeline operation (task pipe).
 * 
 * An operation creates {@link ITaskRunnable} instances that run in the background
 */
public interface IOperation {

    /**
     * Shared immutable empty list for operations with no parameters. AbstractOperation iterates
     * whatever getParameters returns, so returning this instead of null keeps validation and task
     * metadata creation working. Adding to it throws UnsupportedOperationException.
     */
    Collection<OperationParameterDescriptor> EMPTY_PARAMETERS = Collections.emptyList();

    /**
     * Type id of the operation/task<br>
     *
     * Note: this may include also parameter id if one operation can be of multiple
     * types.
     *
     * @return operation/task type id
     */
    String getTypeId();

    /**
     * Human-readable label of this operation/task.
     *
     * @return operation/task type label
     */
    String getLabel();

    /**
     * Description of this operation/task.
     *
     * @return operation/task description
     */
    String getDescription();

    /** Create an instance of a task runnable with the given parameters */
    ITaskRunnable createInstance(Map<String, Object> parameters);

    /** Get descriptors of parameters that can be specified for this operation */
    Collection<OperationParameterDescriptor> getParameters();

    /**
     * Validate some parameter map before trying to run an operation with it.
     *
     * @return list of errors (empty if everything is ok)
     */
    List<String> validate(Map<String, Object> parameters);


    /**
     * A background task runnable.
     * A task created for this is added into the queue and then run by a background worker<br>
     * Executing the runnable must be synchronous and the worker will only proceed when it's done.
     * <br>Creating new task handles will happen through a {@link TaskExecutor} or similar class directly in application context.
     */
    public static interface ITaskRunnable {

        /**
         * Immutable empty collection for runnables without parameters; callers must not add to it.
         * TaskExecutor has a single worker thread, so execute must return before the next queued
         * task can start.
         */
        Collection<TaskParameter> EMPTY_PARAMETERS = Collections.emptyList();

        /** Execute the task using the given context */
        void execute(IBackgroundRunContext context, DqitUser user) throws Exception;

        /** Get task metadata */
        TaskMetadata getMetadata();

        /** Dispose any resources used to run the task */
        void dispose();

    }

    /**
     * Interface through which a background task can communicate with the executor.
     */
    static interface IBackgroundRunContext extends ITaskLogger {

        /** Get the progress monitor for thie task run */
        IProgressMonitor getProgressMonitor();

        /** Get the context of EPP instance (for DB connections to their DQIT database) */
        EppInstanceContext getInstanceContext();

        /** Register a result value of the operation */
        void addResultValue(String name, Object value);

        /** Get result values registered with result addition */
        Map<String, Object> getResultValues();

        /** Was this operation cancelled during execution? */
        boolean isCancelled();

        /** Get all warning/info messages logged during the run */
        Collection<TaskLogger.MessageInfo> getMessages();

        /** Get ID of the task instance this run belongs to */
        long getInstanceId();

    }

}
