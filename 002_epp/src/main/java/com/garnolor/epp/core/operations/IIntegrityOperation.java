package com.garnolor.epp.core.operations;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.core.operations.integrity.AbstractSolutionTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Integrity operation. Only last result can be obtained for particular instance context.
 *
 */
public interface IIntegrityOperation extends IOperation {

    /** parameter name of the user */
    String PARAM_USER = "user";
    /** parameter name of the automatic fix flag */
    String PARAM_FIX_AUTOMATICALLY = "fixAuto";

    /**
     * Retrieves last run result.
     * @param ctx instance context
     * 
     * @return last run result
     */
    OperationRunResult getLastResult(EppInstanceContext ctx);

    /**
     * Result of operation run.
     *
     */
    static class OperationRunResult {

        /**
         * Final and checked in the constructor, so getDate never returns null.
         */
        private final Date date;
        /**
         * Never null; setProblems only appends to it.
         */
        private List<OperationProblem> problems = new ArrayList<>();

        private Throwable error;

        public OperationRunResult(Date date) {
            AssertUtil.assertNotNull(date, "date must be specified");
            this.date = date;
        }

        /**
         * Returns date of the run.
         *
         * @return date
         */
        public Date getDate() {
            return date;
        }

        /**
         * List of integrity problems.
         *
         * @return list of problems
         */
        public List<OperationProblem> getProblems() {
            // A read-only view that still shows problems added by later setProblems calls.
            return Collections.unmodifiableList(problems);
        }

        /**
         * Set list of found problems.
         *
         * @param problems list of problems
         */
        public void setProblems(List<OperationProblem> problems) {
            // Appends rather than replaces: two calls keep both lists, and null is ignored.
            if (problems != null) {
                this.problems.addAll(problems);
            }
        }

        /**
         * Returns total number of found problems.
         *
         * @return number of problems
         */
        public int getProblemCount() {
            return problems.size();
        }

        /**
         * When the operation ends with an error this error will be recorded here.
         *
         * @return exception
         */
        public Throwable getError() {
            return error;
        }

        /**
         *
         * @see #getError()
         * @param error operation error
         */
        public void setError(Throwable error) {
            this.error = error;
        }

    }

    /**
     * Single problem from result of the run.
     *
     */
    static class OperationProblem {
        private OperationProblemSeverity severity;
        private String type;

        private String description;
        /**
         * Stays null until setSolvers is called. It is stored and returned as given.
         */
        private List<IOperationProblemSolver> solvers;

        /**
         * Severity of the problem.
         *
         * @return problem severity
         */
        public OperationProblemSeverity getSeverity() {
            return severity;
        }

        /**
         *
         * @see #getSeverity()
         * @param severity severity of problem
         */
        public void setSeverity(OperationProblemSeverity severity) {
            this.severity = severity;
        }

        /**
         * Type of problem.
         *
         * @return problem type (reference entity, duplicate entity, etc.)
         */
        public String getType() {
            return type;
        }

        /**
         *
         * @see #getType()
         * @param type problem type
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * Full description of the problem including entity names.
         *
         * @return problem description
         */
        public String getDescription() {
            return description;
        }

        /**
         *
         * @see #getDescription()
         * @param description full description
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * List of possible collected solvers.
         *
         * @return list of solver operations
         */
        public List<IOperationProblemSolver> getSolvers() {
            return solvers;
        }

        /**
         *
         * @see #getSolvers()
         * @param solvers list of solver operations
         */
        public void setSolvers(List<IOperationProblemSolver> solvers) {
            this.solvers = solvers;
        }

        /**
         * Returns executed solver or null if no solver was executed.
         *
         * @return executed solver or null
         */
        public IOperationProblemSolver getSelectedSolver() {
            // Returns the first executed solver in list order. Returns null when the list is null
            // or no solver ran.
            if (solvers == null) {
                return null;
            }
            for (IOperationProblemSolver solver : solvers) {
                if (solver.wasExecuted()) {
                    return solver;
                }
            }
            return null;
        }

    }

    /** Severity of one operation problem. */
    static enum OperationProblemSeverity {
        /**
         * Declared from least to most severe, so ordinal order follows severity.
         */
        INFO, WARNING, ERROR
    }

    /**
     * Metadata about one "solver" of operation problem.
     * Important information about solver is whether it was executed and state of it's associated task.
     *
     */
    static interface IOperationProblemSolver extends IOperation {

        /**
         * Returns true if task runnable associated with the solver was executed.
         *
         * @return was task runnable executed
         */
        boolean wasExecuted();

        /**
         * The result of task execution.
         *
         * @return task execution results
         */
        AbstractSolutionTask.TaskExecutionState getTaskExecutionState();

    }


}
