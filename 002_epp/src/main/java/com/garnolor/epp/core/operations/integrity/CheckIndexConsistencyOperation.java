/*
 * Integrity check that asks the data provider's integrity manager to validate the data index. If
 * the manager reports a problem, the check records one error that offers a reindex solver. When
 * that solver runs, ReindexIssuesTask rebuilds the index through DbIssueDataProvider and stores
 * the number of reindexed issues. With auto-fix on, AbstractIntegrityTask starts that reindex as a
 * child task straight away.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.internal.core.data.db.DbIssueDataProvider;

import java.util.Arrays;
import java.util.Map;

public class CheckIndexConsistencyOperation extends AbstractIntegrityOperation {
    private static final String OPERATION_ID = "check_lucene_index";
    private static final String OPERATION_LABEL = "Check data index";
    private static final String OPERATION_DESCRIPTION = "Checks whether the index data are up to date.";
    private static final String INDEX_PROBLEM_DESCRIPTION = "Problems detected in the index, index is probably corrupted or not up to date.";
    private static final String INDEX_PROBLEM_SOLUTION = "Rebuild index data";
    private static final String SOLUTION_TASK_LABEL = "Rebuilding data index";
    private static final String CHECK_INDEX_LABEL = "Index check";
    private static final String MONITOR_LABEL = "Reindexing issues";

    public CheckIndexConsistencyOperation() {
        super(OPERATION_ID, OPERATION_LABEL, OPERATION_DESCRIPTION);
    }

    public ITaskRunnable createInstance(Map<String, Object> parameters) {
        return new CheckIndexConsistencyOperation.Task(this, parameters);
    }

    private static DbIssueDataProvider ensureDbDataProvider(IDataProvider dataProvider) {

        // Reindexing works only on the database provider; any other provider fails the fix task
        // with IllegalStateException.
        if (!(dataProvider instanceof DbIssueDataProvider)) {
            throw new IllegalStateException("Unsupported data provider type");
        }
        return (DbIssueDataProvider) dataProvider;
    }

    private static class ReindexIssuesTask extends AbstractSolutionTask {

        public ReindexIssuesTask(String typeId) {
            super(typeId, CheckIndexConsistencyOperation.SOLUTION_TASK_LABEL);
        }

        public void executeTask(IOperation.IBackgroundRunContext context) throws Exception {
            IProgressMonitor monitor = context.getProgressMonitor();
            IDataProvider dataProvider = context.getInstanceContext().getDataProvider();
            DbIssueDataProvider provider = CheckIndexConsistencyOperation.ensureDbDataProvider(dataProvider);

            try {
                long total = provider.reindexIssues(monitor, MONITOR_LABEL);
                // The count is stored under the key "reindexed".
                context.addResultValue("reindexed", total);
            } catch (Exception e) {
                // The trace is printed and the exception rethrown, so the solution task still ends
                // DONE without committing.
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static class ReindexIndexSolution extends AbstractOperationSolver {
        private ReindexIndexSolution() {
            // A fresh solver is built for each detected problem, so its tracked task belongs to
            // that problem only.
            super("REINDEX", INDEX_PROBLEM_SOLUTION);
        }

        protected AbstractSolutionTask createSolutionTask() {
            // The task's label becomes "Integrity Fix: Rebuilding data index".
            return new CheckIndexConsistencyOperation.ReindexIssuesTask(this.getTypeId());
        }
    }

    private static class Task extends AbstractIntegrityTask {
        private Task(CheckIndexConsistencyOperation operation, Map<String, Object> parameters) {
            // The label becomes "Integrity Check: Checking whether the index is up to date"
            // instead of the operation label. The type id still matches the operation, so results
            // are saved under its key.
            super(operation.getTypeId(), "Checking whether the index is up to date", parameters);
        }

        public void executeTask(IOperation.IBackgroundRunContext runContext) throws Exception {
            IIntegrityManager manager = runContext.getInstanceContext().getDataProvider().adapt(IIntegrityManager.class);
            // A null or blank report counts as no problem; otherwise the trimmed text is the
            // problem detail.
            String problem = StringUtil.trimToNull(manager.checkDataIndex(runContext.getProgressMonitor()));
            if (problem != null) {
                // No space separates the parts, giving "1 problem(s) found(" followed by the
                // detail and ")".
                runContext.addResultValue(CHECK_INDEX_LABEL, this.formatProblemsFound(1) + "(" + problem + ")");
                IOperationProblemSolver solver = new CheckIndexConsistencyOperation.ReindexIndexSolution();
                OperationProblem op = new OperationProblem();
                // The problem type is the operation type id, check_lucene_index.
                op.setType(this.getMetadata().getTypeId());
                op.setSeverity(OperationProblemSeverity.ERROR);
                op.setDescription(INDEX_PROBLEM_DESCRIPTION);
                op.setSolvers(Arrays.asList(solver));
                this.problems.add(op);
            } else {
                runContext.addResultValue(CHECK_INDEX_LABEL, CHECK_RESULT_NO_PROBLEMS);
            }

        }
    }
}
