/*
 * Base for fix tasks started by solvers. It runs the subclass's executeTask, then commits the data
 * provider. It also tracks a simple lifecycle state that AbstractOperationSolver reads.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;

public abstract class AbstractSolutionTask implements IOperation.ITaskRunnable {
    private static final String SOLUTION_TASK_LBL_PREFIX = "Integrity Fix: ";

    private final TaskMetadata metadata;

    private TaskExecutionState state = TaskExecutionState.SCHEDULED;

    protected AbstractSolutionTask(String solutionId, String operationLabel) {
        this.metadata = new TaskMetadata(solutionId, SOLUTION_TASK_LBL_PREFIX + operationLabel, EMPTY_PARAMETERS);
    }

    @Override
    public TaskMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void execute(IOperation.IBackgroundRunContext runContext, DqitUser user) throws Exception {
            try {
                state = TaskExecutionState.RUNNING;
                executeTask(runContext);
                // The commit is reached only if executeTask returns normally; a thrown exception
                // skips it.
                runContext.getInstanceContext().getDataProvider().commit();
            } finally {
                // DONE is set on failure too, so it marks the end of the run, not success.
                state = TaskExecutionState.DONE;
            }
    }

    public abstract void executeTask(IOperation.IBackgroundRunContext runContext) throws Exception;

    public TaskExecutionState getTaskState() {
        return state;
    }

    public enum TaskExecutionState {
        SCHEDULED,
        RUNNING,
        DONE
    }
}
