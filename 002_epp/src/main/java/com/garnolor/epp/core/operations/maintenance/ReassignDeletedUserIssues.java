/*
 * Assigns a chosen user to each issue that is not closed and whose assignee has no id. The
 * operation exposes one string parameter, the new assignee's username, and createInstance passes
 * its value to a Task. Task.execute first checks that this username belongs to the application's
 * users. It then visits the issues, saves each matching one with an audit entry, and commits once
 * after the visit. The assignee and the number of changed issues are reported as results.
 */
package com.garnolor.epp.core.operations.maintenance;

import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.operations.AbstractOperation;
import com.garnolor.epp.core.operations.OperationParameterDescriptor;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.lib.authclient.core.exceptions.NotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReassignDeletedUserIssues extends AbstractOperation implements IMaintenanceOperation {

    private final static String OPERATION_LABEL = "Reassign issues assigned to deleted users";
    private final static String OPERATION_DESCRIPTION = "Issues assigned to a user deleted from the user management tool Keycloak will be reassigned to a new assignee. " +
                                                               "Alternatively, DQIT users with sufficient permissions can assign issues individually from All Issues screen.";

    private static final String PARAM_NAME_ASSIGNEE = "p_assignee";
    private static final String PARAM_LABEL_ASSIGNEE = "New assignee";
    private static final OperationParameterDescriptor PARAM_ASSIGNEE = new OperationParameterDescriptor(PARAM_NAME_ASSIGNEE, PARAM_LABEL_ASSIGNEE, String.class, true, "");


    public ReassignDeletedUserIssues() {
        super("reasign_operation", OPERATION_LABEL, OPERATION_DESCRIPTION);
    }

    @Override
    public ITaskRunnable createInstance(Map<String, Object> parameters) {
        // If the map lacks this key the assignee is null, and execute then fails the name check
        // with NotFoundException, since no username equals null.
        return new Task(createTaskMetadata(parameters), (String) parameters.get(PARAM_NAME_ASSIGNEE));
    }

    @Override
    public Collection<OperationParameterDescriptor> getParameters() {
        return Collections.singletonList(PARAM_ASSIGNEE);
    }

    @Override
    public boolean requiresExplicitConfirmation() {
        return false;
    }

    private static class Task implements ITaskRunnable {

        private static final String ACTION = "reassign";
        private static final String ACTION_DESCRIPTION = "Reassigned the issue from deleted user to user: ";

        private TaskMetadata metadata;
        private String defaultAssignee;

        private Task(TaskMetadata metadata, String defaultAssignee) {
            this.metadata = metadata;
            this.defaultAssignee = defaultAssignee;
        }

        @Override
        public void execute(IBackgroundRunContext runContext, DqitUser user) throws Exception {

            List<DqitUser> applicationUsers = EppUtil.findApplicationUsers(runContext.getInstanceContext().getAuthManager(), runContext.getInstanceContext().getAppName());

            // The check runs before any issue is touched, so an unknown username leaves all data
            // unchanged.
            if (applicationUsers.stream().noneMatch(u -> u.getUsername().equals(defaultAssignee))) {
                throw new NotFoundException("Not found default assignee: " + defaultAssignee);
            }

            int count = reassignIssues(defaultAssignee,
                                   runContext.getInstanceContext().getDataProvider(),
                                   user);
            // The commit follows the whole visit, so all saves from one run are committed
            // together.
            runContext.getInstanceContext().getDataProvider().commit();

            runContext.addResultValue("assigned to", defaultAssignee);
            runContext.addResultValue("reassigned issues", count);
        }

        private int reassignIssues(String defaultAssignee,
                                   IDataProvider dataProvider,
                                   DqitUser user) {

            // No criteria are set on the search parameters; the status and assignee tests are made
            // in the visitor instead.
            IssueSearchParameters params = new IssueSearchParameters();
            // A one-element array serves as a mutable counter, because the lambda may only capture
            // effectively final locals.
            final int[] count = new int[1];

            IIssueVisitor v = (issue) -> {
                // Closed issues keep their assignee even when its id is null.
                if (issue.getAssignee().getId() == null && !(issue.getMasterStatus().equals(IssueMasterStatus.CLOSED))) {
                    issue.setAssignee(defaultAssignee);
                    // The save records the running user, the reassign action, and a description
                    // that ends with the new assignee's username.
                    issue.save(user.getUsername(), ACTION, ACTION_DESCRIPTION + defaultAssignee);
                    count[0]++;
                }
            };
            dataProvider.visitIssues(v, params, 0, Integer.MAX_VALUE / 2, true, null, true);
            return count[0];
        }

        @Override
        public TaskMetadata getMetadata() {
            return metadata;
        }

        @Override
        public void dispose() {
        }
    }
}
