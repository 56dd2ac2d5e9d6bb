/*
 * Integrity check that finds issues whose type has no metadata and offers to delete them. The
 * integrity manager returns a count for each missing type. Each type becomes one error problem
 * with its own delete solver bound to that type. Running the solver, directly or through auto-fix,
 * deletes all issues of that type and then commits the data provider via AbstractSolutionTask.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.epp.core.operations.IOperation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckMetadataConsistencyOperation extends AbstractIntegrityOperation {

    /**
     * Problem types are this prefix followed by the missing type name, for example
     * MISSING_META_TYPE_order for type order.
     */
    public static String META_CHECK_PROBLEM = "MISSING_META_TYPE_";
    private static final String PROBLEM_DESC_TEMPLATE = "There are {0} issue(s) of type ''{1}'' which is not present in the metadata";
    private static final String SOLUTION_LABEL = "Delete affected issues";
    private static final String SOLUTION_TASK_LABEL = "Delete issues of missing metatype ''{0}''";
    private static final String CHECK_META_RESULT = "Metadata consistency check";
    private static final String MONITOR_CHECK_LABEL = "Checking metadata types consistency";
    private static final String CHECK_META_RESULT_DELETED = "Deleted issues";

    public CheckMetadataConsistencyOperation() {
        super("check_meta", "Check issue metadata consistency",
                "Checks if the issues in the database have the corresponding metadata defined. "
                        + "Issues without metadata should be deleted to avoid problems when reading them. "
                        + "If automate fix is selected, the issues without metadata are deleted.");
    }

    @Override
    public IOperation.ITaskRunnable createInstance(Map<String, Object> parameters) {
        return new Task(this, parameters);
    }

    private static class Task extends AbstractIntegrityTask {

        public Task(CheckMetadataConsistencyOperation operation, Map<String, Object> parameters) {
            super(operation.getTypeId(), operation.getLabel(), parameters);
        }

        @Override
        public void executeTask(IBackgroundRunContext runContext) throws Exception {

            final IIntegrityManager im = runContext.getInstanceContext().getDataProvider().adapt(IIntegrityManager.class);
            final IProgressMonitor mon = runContext.getProgressMonitor();

            Map<String, Long> map = null;
            try {

                // Counting is one step, so the monitor shows a single unit of work. done runs even
                // if counting throws.
                mon.beginTask(MONITOR_CHECK_LABEL, 1L);
                map = im.countInvalidMetadataIssues();
                mon.worked(1L);

            } finally {
                mon.done();
            }

            // If counting threw, the exception has already left the method, so map is read only
            // after a successful call.
            if (!map.isEmpty()) {

                for (Map.Entry<String, Long> entry : map.entrySet()) {

                    OperationProblem problem = new OperationProblem();
                    problem.setSeverity(OperationProblemSeverity.ERROR);
                    String problemType = META_CHECK_PROBLEM + entry.getKey();
                    problem.setType(problemType);
                    // For 5 issues of type order this gives: There are 5 issue(s) of type 'order'
                    // which is not present in the metadata. Large counts are grouped by locale,
                    // such as 1,234.
                    problem.setDescription(MessageFormat.format(PROBLEM_DESC_TEMPLATE, entry.getValue(), entry.getKey()));
                    List<IOperationProblemSolver> solvers = new ArrayList<>();
                    // A separate solver per type keeps each type's delete task and state apart.
                    solvers.add(new DeleteInconsistentMetadataIssuesSolver(entry.getKey()));
                    problem.setSolvers(solvers);
                    this.problems.add(problem);
                }

                // Counts missing types, not issues: types with 5 and 7 issues give "2 problem(s)
                // found".
                runContext.addResultValue(CHECK_META_RESULT, formatProblemsFound(map.size()));
            } else {
                runContext.addResultValue(CHECK_META_RESULT, CHECK_RESULT_NO_PROBLEMS);
            }

        }
    }

    private static class DeleteInconsistentMetadataIssuesSolver extends AbstractOperationSolver {

        private final String metaType;

        private AbstractSolutionTask instance;

        private DeleteInconsistentMetadataIssuesSolver(String metaType) {
            // All delete solvers share the type id DELETE; only the metadata type tells them
            // apart.
            super("DELETE", SOLUTION_LABEL);
            this.metaType = metaType;
        }

        @Override
        public AbstractSolutionTask createSolutionTask() {
            instance = new DeleteInconsistentMetaIssuesTask(this.getTypeId(), metaType);
            return instance;
        }
    }

    private static class DeleteInconsistentMetaIssuesTask extends AbstractSolutionTask {

        private final String metaType;

        private DeleteInconsistentMetaIssuesTask(String typeId, String metaType) {
            // The label becomes, for example, "Integrity Fix: Delete issues of missing metatype
            // 'order'".
            super(typeId, MessageFormat.format(SOLUTION_TASK_LABEL, metaType));
            this.metaType = metaType;
        }

        @Override
        public void executeTask(IOperation.IBackgroundRunContext runContext) throws Exception {
            final IIntegrityManager im = runContext.getInstanceContext().getDataProvider().adapt(IIntegrityManager.class);
            // The returned count is stored under "Deleted issues". The commit that follows is done
            // by AbstractSolutionTask.execute.
            int deleted = im.deleteIssuesByType(metaType);

            runContext.addResultValue(CHECK_META_RESULT_DELETED, deleted);

        }

    }

}
