/*
 * Base for problem solvers. It wraps a type id and label and creates one solution task per
 * createInstance call. It remembers the latest task so callers can ask whether a fix was started
 * and what state it is in.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.operations.OperationParameterDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractOperationSolver implements IIntegrityOperation.IOperationProblemSolver {

    private final String typeId;
    private final String label;

    private AbstractSolutionTask task;

    protected AbstractOperationSolver(String typeId, String label) {
        this.typeId = typeId;
        this.label = label;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public IOperation.ITaskRunnable createInstance(Map<String, Object> parameters) {
        // Each call replaces the remembered task, so the state queries follow only the most recent
        // instance.
        task = createSolutionTask();
        return task;
    }

    /**
     * Checks whether a solution task instance has already been created.
     */
    @Override
    public boolean wasExecuted() {
        return task != null;
    }

    @Override
    public AbstractSolutionTask.TaskExecutionState getTaskExecutionState() {
        // Null means no task has been created yet, which is distinct from the SCHEDULED state of a
        // task that exists but has not started.
        if (task == null) {
            return null;
        }
        return task.getTaskState();
    }

    protected abstract AbstractSolutionTask createSolutionTask();

    @Override
    public Collection<OperationParameterDescriptor> getParameters() {
        // Solvers declare no parameters, so validate has nothing to reject.
        return IOperation.EMPTY_PARAMETERS;
    }

    @Override
    public List<String> validate(Map<String, Object> parameters) {
        return Collections.emptyList();
    }
}
