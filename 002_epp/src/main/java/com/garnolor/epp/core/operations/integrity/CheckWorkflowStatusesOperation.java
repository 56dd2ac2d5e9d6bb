/*
 * Runs a two-stage integrity check over issue workflow data and attaches repair options to each
 * finding. The task first groups issue type ids by workflow id. It then asks the
 * IIntegrityManager, per workflow, to count issues sitting in step ids that the workflow lacks.
 * After that it counts issues whose workflow status, master status and step disagree. Each invalid
 * step yields one error problem with three solvers that reopen, close or delete the affected
 * issues, while any inconsistency yields a single problem whose solver repairs every workflow;
 * solution tasks fetch the data provider and integrity manager from their own run context.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.util.MapUtil;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the workflow steps of issues against the steps existing in the defined workflow, and the consistency of workflow status,
 * master status and workflow step. Offers solutions to move affected issues to either initial or final state, or to delete them.
 */
public class CheckWorkflowStatusesOperation extends AbstractIntegrityOperation {

    /**
     * Type id handed to the base operation and copied into each Task via getTypeId().
     */
    private static final String CHECK_OP_TYPE_ID = "check_wfstates";
    /**
     * Prefix of the per-step problem type, which is followed directly by the workflow id and the
     * invalid step id with no separator.
     */
    private static final String CHECK_WF_PROBLEM_PREFIX = "WF_CHECK_PROBLEM";

    private static final String CHECK_OP_LABEL = "Check workflow statuses";
    private static final String CHECK_OP_DESC = "Checks if statuses of issues in the database match the defined workflow. Issues with an invalid status will not show on list screen" +
            " and may not be recoverable. If the automated fix is selected, all the issues are reopened in an invalid state.";

    /**
     * MessageFormat pattern where '' produces a literal single quote; {0} is the issue count, {1}
     * the invalid step id and {2} the workflow id.
     */
    private static final String ERR_UNKNOWN_STEP = "There are {0} issues in nonexistent step ''{1}'' in the workflow id ''{2}''";

    private static final String ERR_SOL_UNKNOWN_STATUS_MOVE_TO_FIRST = "Reopen issues in invalid wf step ''{0}''";
    private static final String ERR_SOL_UNKNOWN_STATUS_MOVE_TO_LAST = "Close issues in invalid wf step ''{0}''";
    private static final String ERR_SOL_UNKNOWN_STATUS_DELETE = "Delete issues in invalid WF step ''{0}''";

    /**
     * Serves both as the problem type of the consistency finding and as the type id of the task
     * that repairs it.
     */
    private static final String ERR_INCONSISTENT_WF = "WF_INCONSISTENT";
    private static final String ERR_WF_STATE_MISMATCH = "There are {0} issues whose WorkflowStatus,MasterStatus and Workflow step are inconsistent.";
    private static final String ERR_WF_STATE_INCONSISTENCY_SOLVE = "Make issue(s) worfklow & master state consistent";

    private static final String CHECK_STATUS_RESULT_LABEL = "Workflow status type check";
    private static final String CHECK_CONSISTENCY_RESULT_LABEL = "Worfklow status consistency check";

    private static final String CHECK_MONITOR_SEARCH_INVALID_STEPS = "Searching invalid workflow steps";
    private static final String CHECK_MONITOR_SEARCH_INCONSISTENT = "Searching inconsistent workflow data";

    private static final String MONITOR_MOVING_TO_INITIAL = "Moving affected issues to the initial state";
    private static final String MONITOR_MOVING_TO_FINAL = "Moving affected issues to the final state";
    private static final String MONITOR_DELETE = "Deleting affected issues";

    private static final String RES_VALUE_TO_INITIAL_STATE_CNT = "Issues moved to initial state";
    private static final String RES_VALUE_TO_FINAL_STATE_CNT = "Issues moved to the final state";
    private static final String RES_VALUE_DELETED_CNT = "Issues deleted";
    private static final String RES_VALUE_INCONSISTENT = "Issues made consistent";

    public CheckWorkflowStatusesOperation() {
        super(CHECK_OP_TYPE_ID, CHECK_OP_LABEL, CHECK_OP_DESC);
	}

    @Override
    public IOperation.ITaskRunnable createInstance(Map<String, Object> parameters) {
        return new Task(this, parameters);
    }

    /**
     * Groups issue type ids under the workflow object their metadata points to, so each
     * integrity-manager call covers all types of one workflow. Grouping relies on IWfWorkflow
     * equality, because the map is keyed by the object rather than its id.
     */
    private static Map<IWfWorkflow, List<String>> createWfToTypesMap(IMdProvider mdp) {

        Map<IWfWorkflow, List<String>> wfToTypes = new HashMap<IWfWorkflow, List<String>>();
        for (String issueType : mdp.getIssueTypesIds()) {
            IIssueType type = mdp.getIssueMetadata(issueType);
            IWfWorkflow wf = type.associatedWorkflow();
            List<String> types = wfToTypes.get(wf);
            if (types == null) {
                types = new ArrayList<String>();
                wfToTypes.put(wf, types);
            }
            types.add(issueType);
        }

        return wfToTypes;
    }

    /**
     * Checking task holding per-run lookup maps that initializeTypeToWorkflowMap refills at the
     * start of executeTask.
     */
    private class Task extends AbstractIntegrityTask {

        /**
         * Issue type id to workflow id.
         */
        private Map<String, String> type2WfMap = new HashMap<String, String>();
        /**
         * Workflow id to the ids of the issue types bound to it; each list gets at least one entry
         * when it is created, and these lists are handed to the step solvers.
         */
        private Map<String, Collection<String>> wf2TypesMap = new HashMap<String, Collection<String>>();

        public Task(CheckWorkflowStatusesOperation operation, Map<String,Object> parameters) {
            super(operation.getTypeId(), operation.getLabel(),parameters);
        }

        /**
         * Clears both maps before filling them, so running the same task again does not append
         * stale or duplicate type ids.
         */
        private void initializeTypeToWorkflowMap(IMdProvider provider) {

            type2WfMap.clear();
            wf2TypesMap.clear();
            for (String id : provider.getIssueTypesIds()) {
                IIssueType type = provider.getIssueMetadata(id);
                String wfId = type.associatedWorkflow().getId();
                type2WfMap.put(id, wfId);
                Collection<String> ids = wf2TypesMap.get(wfId);
                if (ids == null) {
                    ids = new ArrayList<String>();
                    wf2TypesMap.put(wfId, ids);
                }
                ids.add(id);
            }
        }

        private void checkInvalidStatuses(IMdProvider mdProvider, IIntegrityManager im, IOperation.IBackgroundRunContext runContext,
                IProgressMonitor monitor) {

            // Groups types by workflow and, per workflow, collects a map from invalid step id to
            // affected issue count; only workflows with findings are kept, keyed by workflow id.
            Map<IWfWorkflow, List<String>> wfToTypes = createWfToTypesMap(mdProvider);
            Map<String,Map<Long,Long>> map = new HashMap<String, Map<Long,Long>>();

            // One progress unit per workflow group, so the monitor advances by exactly one for
            // each integrity-manager call.
            monitor.beginTask(CHECK_MONITOR_SEARCH_INVALID_STEPS,wfToTypes.size());
            try {
                for (Map.Entry<IWfWorkflow, List<String>> entry : wfToTypes.entrySet()) {
                    IWfWorkflow wf = entry.getKey();
                    Map<Long, Long> wfMap = im.countInvalidWfStepIssues(entry.getValue(), wf);
                    if (!wfMap.isEmpty()) {
                        map.put(wf.getId(), wfMap);
                    }
                    monitor.worked(1);
                }
            } finally {
                monitor.done();
            }

            if (!map.isEmpty()) {
                for (Map.Entry<String, Map<Long, Long>> entry : map.entrySet()) {
                    String wfId = entry.getKey();
                    @SuppressWarnings("unchecked")
                    Map<Long, Long> data = MapUtil.sortMapByValues(entry.getValue(), DownComparator.INSTANCE);
                    for (Map.Entry<Long, Long> e : data.entrySet()) {
                        Long invalidStepId = e.getKey();
                        Long issuesCount = e.getValue();
                        OperationProblem problem = new OperationProblem();
                        problem.setSeverity(OperationProblemSeverity.ERROR);
                        // For workflow id "bug" and step 17 this gives "WF_CHECK_PROBLEMbug17",
                        // making the type unique per workflow and step.
                        String problemType = CHECK_WF_PROBLEM_PREFIX + wfId+invalidStepId;
                        problem.setType(problemType);
                        problem.setDescription(MessageFormat.format(ERR_UNKNOWN_STEP, issuesCount, invalidStepId, wfId));

                        List<IOperationProblemSolver> solvers = new ArrayList<IOperationProblemSolver>();
                        // All three solvers share the type id list of this workflow, so a repair
                        // touches only issues of the types that use it.
                        solvers.add(new WfStatusSolver(invalidStepId,wf2TypesMap.get(wfId), InvalidWfStateSolution.MOVE_TO_FIRST));
                        solvers.add(new WfStatusSolver(invalidStepId,wf2TypesMap.get(wfId), InvalidWfStateSolution.MOVE_TO_LAST));
                        solvers.add(new WfStatusSolver(invalidStepId,wf2TypesMap.get(wfId), InvalidWfStateSolution.DELETE));

                        problem.setSolvers(solvers);
                        problems.add(problem);
                    }
                    // Records formatProblemsFound with the number of workflows that had invalid
                    // steps, not the number of steps or issues.
                    runContext.addResultValue(CHECK_STATUS_RESULT_LABEL, formatProblemsFound(map.size()));
                }
            } else {
                // Reached only when no workflow reported any invalid step.
                runContext.addResultValue(CHECK_STATUS_RESULT_LABEL, CHECK_RESULT_NO_PROBLEMS);
            }
        }

        private void checkIssueWfConsistency(IMdProvider mdProvider, IIntegrityManager im, IOperation.IBackgroundRunContext runContext,
                IProgressMonitor monitor) {

            // Running total of inconsistent issues across all workflow groups.
            int invalid = 0;
            Map<IWfWorkflow, List<String>> wfToTypes = createWfToTypesMap(mdProvider);
            monitor.beginTask(CHECK_MONITOR_SEARCH_INCONSISTENT,wfToTypes.size());
            try {
                for (Map.Entry<IWfWorkflow, List<String>> entry : wfToTypes.entrySet()) {
                    IWfWorkflow wf = entry.getKey();
                    invalid += im.countInconsistentWfStateIssues(entry.getValue(), wf);
                    monitor.worked(1);
                }
            } finally {
                monitor.done();
            }

            // Any nonzero total produces one problem, however many workflows contribute to it.
            if (invalid > 0) {

                OperationProblem problem = new OperationProblem();
                problem.setSeverity(OperationProblemSeverity.ERROR);
                problem.setType(ERR_INCONSISTENT_WF);
                problem.setDescription(MessageFormat.format(ERR_WF_STATE_MISMATCH, invalid));

                // The single solver repairs all workflows, not only those that reported
                // inconsistencies.
                problem.setSolvers(Arrays.<IIntegrityOperation.IOperationProblemSolver>asList(new WfInconsistencySolver(CheckWorkflowStatusesOperation.this.getLabel())));
                problems.add(problem);

                // Here the reported figure is the total issue count.
                runContext.addResultValue(CHECK_CONSISTENCY_RESULT_LABEL, formatProblemsFound(invalid));

            } else {
                runContext.addResultValue(CHECK_CONSISTENCY_RESULT_LABEL, CHECK_RESULT_NO_PROBLEMS);
            }
        }

        @Override
        public void executeTask(IOperation.IBackgroundRunContext runContext) throws Exception {

            IDataProvider dp = runContext.getInstanceContext().getDataProvider();
            IMdProvider md = dp.getMetadataProvider();

            // Adapts the data provider to the integrity manager that does all counting and repair
            // work.
            IIntegrityManager im = runContext.getInstanceContext().getDataProvider().adapt(IIntegrityManager.class);

            // Must run before checkInvalidStatuses, which reads wf2TypesMap while building its
            // solvers.
            initializeTypeToWorkflowMap(dp.getMetadataProvider());

            IProgressMonitor mon = runContext.getProgressMonitor();
            // Two units of progress, one handed to each check as a sub-progress.
            mon.beginTask("Checking consitency", 2);
            try {
                checkInvalidStatuses(md, im, runContext, mon.createSubProgress(1));
                checkIssueWfConsistency(md, im, runContext, mon.createSubProgress(1));
            } finally {
                mon.done();
            }
        }
    }

    /**
     * Compares values in descending order
     */
    public static class DownComparator extends ComparableComparator {

        /**
         * Shared instance; the private constructor means no other instance can be made outside
         * this class.
         */
        public static DownComparator INSTANCE = new DownComparator();

        private DownComparator() {
            // NOOP
        }

        @SuppressWarnings("unchecked")
        public int compare(Object o1, Object o2) {
            // Delegates to the natural ordering from ComparableComparator and then reverses it.
            int res = super.compare(o1, o2);
            // Maps a positive result to -1 and a negative one to 1 instead of negating, which
            // avoids overflow when the result is Integer.MIN_VALUE; e.g. compare(3, 5) gives 1, so
            // 5 sorts before 3.
            return res == 0 ? 0 : res > 0 ? -1 : 1;
        }

    }

    /**
     * Offers one repair for issues of the given types that sit in one invalid step.
     */
    private static class WfStatusSolver extends AbstractOperationSolver {

        private final Long invalidStepId;
        private final InvalidWfStateSolution solution;
        private final Collection<String> issueTypes;

        private WfStatusSolver(Long invalidStepId, Collection<String> relatedIssueTypes, InvalidWfStateSolution solution) {
            // The enum constant name, such as "MOVE_TO_FIRST", becomes the solver type id, and the
            // label is formatted with the step id.
            super(solution.name(), solution.getLabel(invalidStepId));
            this.solution = solution;
            this.invalidStepId = invalidStepId;
            this.issueTypes = relatedIssueTypes;
        }

        @Override
        protected AbstractSolutionTask createSolutionTask() {
            // Passes the solver type id, step id, type list and chosen solution on to the task
            // that does the work.
            return new SolveInvalidWfStatus(getTypeId(), invalidStepId, issueTypes, solution);
        }
    }

    /**
     * The three repairs offered for an invalid step, each carrying its label pattern.
     */
    private enum InvalidWfStateSolution {
        MOVE_TO_FIRST(ERR_SOL_UNKNOWN_STATUS_MOVE_TO_FIRST),
        MOVE_TO_LAST(ERR_SOL_UNKNOWN_STATUS_MOVE_TO_LAST),
        DELETE(ERR_SOL_UNKNOWN_STATUS_DELETE);

        private final String label;

        private InvalidWfStateSolution(String label) {
            this.label = label;
        }

        /**
         * Fills {0} with the step id; MessageFormat may insert locale grouping separators, e.g.
         * 1234 as "1,234".
         */
        public String getLabel(Long invalidStepId) {
            return MessageFormat.format(label, invalidStepId);
        }
    }

    /**
     * Applies the chosen repair for one invalid step across the given issue types.
     */
    private static class SolveInvalidWfStatus extends AbstractSolutionTask {

        private final InvalidWfStateSolution solution;
        private final Long invalidStepId;
        private final Collection<String> issueTypes;

        public SolveInvalidWfStatus(String typeId, Long invalidStepId, Collection<String> issueTypes, InvalidWfStateSolution solution) {
            super(typeId, solution.getLabel(invalidStepId));
            this.invalidStepId = invalidStepId;
            this.solution = solution;
            this.issueTypes = issueTypes;
        }

        @Override
        public void executeTask(IOperation.IBackgroundRunContext context) throws Exception {

            IDataProvider dp = context.getInstanceContext().getDataProvider();
            IIntegrityManager im = context.getInstanceContext().getDataProvider().adapt(IIntegrityManager.class);

            // Takes the workflow from the first issue type; this works because the types all come
            // from one wf2TypesMap entry and so share a workflow. An empty collection would make
            // next() throw NoSuchElementException.
            IIssueType type = dp.getMetadataProvider().getIssueMetadata(issueTypes.iterator().next());
            IWfWorkflow wf = type.associatedWorkflow();
            dp.getMetadataProvider().getWorkflowEngine().getWorkflowById(wf.getId());

            IProgressMonitor mon = context.getProgressMonitor();
            try {
                switch (solution) {
                case MOVE_TO_FIRST: {
                    mon.beginTask(MONITOR_MOVING_TO_INITIAL, 2);
                    // Moves matching issues to the workflow's first step and reports how many
                    // changed.
                    int count = im.changeIssueWfStep(invalidStepId, issueTypes, wf.getFirstStep());
                    context.addResultValue(RES_VALUE_TO_INITIAL_STATE_CNT, Integer.valueOf(count));
                    mon.worked(1);
                    // After the step changes, realigns master and workflow status for all issues
                    // of these types so the moved issues match their new step.
                    im.fixInconsistentWfMasterStatusByStep(issueTypes, wf);
                    mon.worked(1);
                    break;
                }
                case MOVE_TO_LAST: {
                    mon.beginTask(MONITOR_MOVING_TO_FINAL, 2);
                    int count = im.changeIssueWfStep(invalidStepId, issueTypes, wf.getLastStep());
                    context.addResultValue(RES_VALUE_TO_FINAL_STATE_CNT, Integer.valueOf(count));
                    mon.worked(1);
                    im.fixInconsistentWfMasterStatusByStep(issueTypes, wf);
                    mon.worked(1);
                    break;
                }
                // Deletion has no follow-up repair and uses a single progress unit.
                case DELETE: {
                    mon.beginTask(MONITOR_DELETE, 1);
                    int count = im.deleteInvalidWfStepIssues(invalidStepId, issueTypes);
                    context.addResultValue(RES_VALUE_DELETED_CNT, Integer.valueOf(count));
                    mon.worked(1);
                    break;
                }
                }
            } finally {
                mon.done();
            }

        }

    }

    /**
     * Offers the global consistency repair; it fills the first constructor slot with the operation
     * label, where WfStatusSolver puts its type id.
     */
    private static class WfInconsistencySolver extends AbstractOperationSolver {

        private WfInconsistencySolver(String label) {
            super(label, ERR_WF_STATE_INCONSISTENCY_SOLVE);
        }

        @Override
        protected AbstractSolutionTask createSolutionTask() {
            // The solver's label becomes the repair task's label.
            return new SolveWfInconsistencyTask(getLabel());
        }
    }

    /**
     * Repairs inconsistencies in every workflow in two passes: per step across all workflows, then
     * master status per workflow group.
     */
    private static class SolveWfInconsistencyTask extends AbstractSolutionTask {

        private SolveWfInconsistencyTask(String taskLabel) {
            super(ERR_INCONSISTENT_WF, taskLabel);
        }

        @Override
        public void executeTask(IOperation.IBackgroundRunContext context) throws Exception {
            IDataProvider dp = context.getInstanceContext().getDataProvider();
            IIntegrityManager im = context.getInstanceContext().getDataProvider().adapt(IIntegrityManager.class);

            IMdProvider mdp = dp.getMetadataProvider();

            // Covers every workflow the engine knows, including ones that no issue type uses.
            List<IWfWorkflow> allWorkflows = mdp.getWorkflowEngine().getAllWorkflows();
            IProgressMonitor monitor = context.getProgressMonitor();
            try {
                int count = 0;
                Map<IWfWorkflow, List<String>> map = createWfToTypesMap(mdp);

                // Progress total is one unit per workflow for the step pass plus one per workflow
                // group for the master-status pass.
                monitor.beginTask("Fixing inconsistencies", allWorkflows.size() + map.size());
                for (IWfWorkflow wf : allWorkflows) {
                    Collection<IWfStep> allSteps = wf.getAllSteps();
                    // Each workflow gets a sub-progress of one parent unit, divided among its
                    // steps.
                    IProgressMonitor sub = monitor.createSubProgress(1);
                    sub.beginTask(null, allSteps.size());
                    try {
                        for (IWfStep step : wf.getAllSteps()) {
                            count += im.fixInconsistentWfStatusByStep(step);
                            sub.worked(1);
                        }
                    } finally {
                        sub.done();
                    }

                }

                // The second pass groups types by workflow so master status is fixed once per
                // workflow.
                for (Map.Entry<IWfWorkflow, List<String>> entry : map.entrySet()) {
                    IWfWorkflow wf = entry.getKey();
                    count += im.fixInconsistentWfMasterStatusByStep(entry.getValue(), wf);
                    monitor.worked(1);
                }

                // Reports the sum of the counts returned by both passes.
                context.addResultValue(RES_VALUE_INCONSISTENT, Integer.valueOf(count));
            } finally {
                monitor.done();
            }

        }

    }

}
