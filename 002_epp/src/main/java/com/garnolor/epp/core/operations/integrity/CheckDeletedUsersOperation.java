/*
 * Integrity check that counts issues whose assignee has no id and whose master status is not
 * CLOSED, grouped by workflow status. It reports one warning per status. These problems carry no
 * solvers, so the auto-fix flag schedules nothing for this check. No result value is added to the
 * run context.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.workflow.IWfStatus;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CheckDeletedUsersOperation extends AbstractIntegrityOperation {

    private static final String OPERATION_ID = "check_deleted";
    private static final String OPERATION_LABEL = "Check user consistency";
    private static final String OPERATION_DESCRIPTION = "Checks if DQIT user list is consistent with list maintained by user management tool Keycloak.";
    private static final String PROBLEM_TYPE = "DELETED_ASSIGNEE";

    public CheckDeletedUsersOperation() {
        super(OPERATION_ID, OPERATION_LABEL, OPERATION_DESCRIPTION);
    }

    @Override
    public IOperation.ITaskRunnable createInstance(Map<String, Object> parameters) {
        // The task gets the same OPERATION_ID, so its result is saved under the key that
        // getLastResult reads.
        return new Task(OPERATION_ID, OPERATION_LABEL, parameters);
    }

    private static class Task extends AbstractIntegrityTask {

        public Task(String operationTypeId, String operationLabel, Map<String, Object> parameters) {
            super(operationTypeId, operationLabel, parameters);
        }

        @Override
        public void executeTask(IOperation.IBackgroundRunContext runContext) throws Exception {
            IDataProvider dataProvider = runContext.getInstanceContext().getDataProvider();

            Map<IWfStatus, Integer> statuses = findIssuesWithoutAssignee(dataProvider);
            createOperationProblems(statuses);

        }

        private Map<IWfStatus, Integer> findIssuesWithoutAssignee(IDataProvider dataProvider) {
            IssueSearchParameters params = new IssueSearchParameters();
            Map<IWfStatus, Integer> statuses = new HashMap<>();
            // counts non-closed issues without an assignee id, per workflow status
            IIssueVisitor v = issue -> {
                // Each visited issue must have a non-null assignee object, because only its id is
                // tested.
                if (issue.getAssignee().getId() == null && !issue.getMasterStatus().equals(IssueMasterStatus.CLOSED)) {
                    // merge starts a status at 1 and adds 1 for each further issue, so three
                    // matching issues in one status give a count of 3.
                    statuses.merge(issue.getCurrentWorkflowStep().getStatus(), 1, (lastVal, newVal) -> lastVal + newVal);
                }

            };
            dataProvider.visitIssues(v, params, 0, Integer.MAX_VALUE / 2, true, null, true);
            return statuses;
        }

        private void createOperationProblems(Map<IWfStatus, Integer> statuses) {
            // Sorting by status id gives a stable report order, since HashMap iteration order is
            // undefined.
            statuses.entrySet().stream()
                    .sorted(Comparator.comparing(e -> e.getKey().getId()))
                    .forEach(entry -> {
                        OperationProblem problem = new OperationProblem();
                        problem.setSeverity(OperationProblemSeverity.WARNING);
                        problem.setType(PROBLEM_TYPE);
                        // For a status labelled "Open" with count 2 this reads: Found 2 issue(s)
                        // with a status "Open" assigned to a deleted user.
                        problem.setDescription("Found " + entry.getValue() + " issue(s) with a status \"" + entry.getKey().getLabel() + "\" assigned to a deleted user.");
                        problems.add(problem);
                    });
        }

    }


}
