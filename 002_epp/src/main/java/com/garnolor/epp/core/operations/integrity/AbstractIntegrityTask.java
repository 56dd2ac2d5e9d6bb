/*
 * Runs one integrity check as a background task and records its outcome. A subclass's executeTask
 * fills the shared problems list. If the auto-fix flag is set, execute then starts the first
 * solver of each problem as an asynchronous child of the current task. In every case, including
 * failure, it stores the problems and any error under the operation type id. The user and the flag
 * come from the parameter map that the operation's validate is meant to check.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.operations.ITaskExecutor;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractIntegrityTask implements  IOperation.ITaskRunnable {

    private static final String INTEGRITY_CHECK_LBL_PREFIX = "Integrity Check: ";
    /**
     * Used as the result text when a check finds nothing.
     */
    protected final String CHECK_RESULT_NO_PROBLEMS = "No problems found";
    protected final String CHECK_RESULT_PROBLEMS = "{0} problem(s) found";

    private final TaskMetadata metadata;
    protected final String operationTypeId;

    private final DqitUser paramUser;
    private final boolean fixAuto;

    /**
     * Filled by executeTask in subclasses and read by execute after it returns. Each task instance
     * starts with an empty list.
     */
    protected final List<IIntegrityOperation.OperationProblem> problems = new ArrayList<>();

    public AbstractIntegrityTask(String operationTypeId, String operationLabel, Map<String, Object> parameters) {
        this.operationTypeId = operationTypeId;
        this.paramUser = (DqitUser) parameters.get(IIntegrityOperation.PARAM_USER);
        // Unboxing throws NullPointerException if the flag is absent, so the map must already have
        // passed validate.
        this.fixAuto = (Boolean) parameters.get(IIntegrityOperation.PARAM_FIX_AUTOMATICALLY);
        // Labels read like "Integrity Check: Check issue metadata consistency". The metadata
        // carries the empty parameter set rather than the check's parameters.
        this.metadata = new TaskMetadata(operationTypeId, INTEGRITY_CHECK_LBL_PREFIX + operationLabel, EMPTY_PARAMETERS);
    }

    protected void addProblem(IIntegrityOperation.OperationProblem problem) {
        problems.add(problem);
    }

    @Override
    public TaskMetadata getMetadata() {
        return metadata;
    }

    @Override
    public void dispose() {}

    @Override
    public final void execute(IOperation.IBackgroundRunContext runContext, DqitUser user) throws Exception {

        IIntegrityOperation.OperationRunResult result = new IIntegrityOperation.OperationRunResult(new Date());
        try {
            executeTask(runContext);
            // When the flag is off, or a problem has no solvers, problems are only reported.
            if (problems.size() > 0 && fixAuto) {
                // automatic fix: run the first (default) solver of each problem as a child task
                ITaskExecutor executor = runContext.getInstanceContext().getTaskExecutor();
                for (IIntegrityOperation.OperationProblem problem : problems) {

                    List<IIntegrityOperation.IOperationProblemSolver> solvers = problem.getSolvers();
                    if (solvers != null && solvers.size() > 0) {
                        IIntegrityOperation.IOperationProblemSolver defSolver = solvers.get(0);
                        IOperation.ITaskRunnable runnable = defSolver.createInstance(new HashMap<>());
                        // The fix runs as paramUser, the user from the parameters, not the user
                        // that execute was called with. createInstance also lets the solver record
                        // its task, so that task's state can be queried later.
                        ITaskHandle handle = executor.invokeAsync(runnable, paramUser);
                        // The current task is found by this run's instance id so the fix is listed
                        // as its child. The loop does not wait for the children, so the result may
                        // be saved before the fixes finish.
                        ITaskHandle parentHandle = executor.getTaskById(runContext.getInstanceId());
                        parentHandle.adoptChild(handle);
                    }
                }
            }
        } catch (Throwable t) {
            result.setError(t);
            // Checked exceptions pass through unchanged. An Error is wrapped because execute may
            // only declare Exception.
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new WrappingRuntimeException(t);
            }
        } finally {
            // Runs on success and failure alike, so a failed check still saves any problems found
            // before the failure.
            result.setProblems(problems);
            runContext.getInstanceContext().saveOperationResult(operationTypeId, result);
        }

    }

    protected String formatProblemsFound(int count) {
        // For example, count 3 gives "3 problem(s) found". MessageFormat groups large numbers by
        // locale, such as 1,234.
        return MessageFormat.format(CHECK_RESULT_PROBLEMS, count);
    }

    public abstract void executeTask(IOperation.IBackgroundRunContext runContext) throws Exception;
}
