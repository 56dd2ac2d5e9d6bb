/*
 * Integrity check that asks each issue type's metadata to validate its external services. Every
 * returned error message becomes an error problem. These problems have no type and no solvers, so
 * auto-fix starts nothing. The run context gets a summary of how many errors were found.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CheckOnlineServicesAvailabilityOperation extends AbstractIntegrityOperation {


    private static final String CHECK_ONLINE_SVCS_RESULT = "Online services check result";
    private static final String CHECK_ONLINE_SVCS_TASK_LABEL = "Checking online services";

    public CheckOnlineServicesAvailabilityOperation() {
        super("check_svcs", "Check online services availability", "Checks if all the external web services required by the application are running.");
    }

    @Override
    public ITaskRunnable createInstance(Map<String, Object> parameters) {
        return new Task(this, parameters);
    }


    private static class Task extends AbstractIntegrityTask {

        public Task(CheckOnlineServicesAvailabilityOperation operation, Map<String, Object> parameters) {
            super(operation.getTypeId(), operation.getLabel(), parameters);
        }

        @Override
        public void executeTask(IBackgroundRunContext runContext) throws Exception {
            IMdProvider mdp = runContext.getInstanceContext().getDataProvider().getMetadataProvider();

            Collection<String> types = mdp.getIssueTypesIds();

            final IProgressMonitor mon = runContext.getProgressMonitor();

            // Progress is measured in issue types, one unit per type.
            mon.beginTask(CHECK_ONLINE_SVCS_TASK_LABEL, types.size());
            try {
                for (String issueType : types) {
                    IIssueType type = mdp.getIssueMetadata(issueType);
                    List<String> errors = type.validateServices();
                    // Work is counted before errors are processed, so progress advances even for
                    // types that fail validation.
                    mon.worked(1L);
                    // A null or empty list means the type's services passed.
                    if (errors != null && errors.size() > 0) {
                        for (String error : errors) {
                            OperationProblem op = new OperationProblem();
                            op.setSeverity(OperationProblemSeverity.ERROR);
                            op.setDescription(error);
                            this.problems.add(op);
                        }
                    }
                }
            } finally {
                mon.done();
            }

            // The count is of error messages, not issue types: three types where one returns two
            // errors give "2 problem(s) found".
            if (this.problems.size() == 0) {
                runContext.addResultValue(CHECK_ONLINE_SVCS_RESULT, CHECK_RESULT_NO_PROBLEMS);
            } else {
                runContext.addResultValue(CHECK_ONLINE_SVCS_RESULT, formatProblemsFound(this.problems.size()));
            }

        }
    }


}
