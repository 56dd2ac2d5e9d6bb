package com.garnolor.epp.core.operations;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;
import com.garnolor.epp.core.operations.tasks.TaskParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractOperation implements IOperation {
    
    private String id;
    private String name;
    private String description;
    
    protected AbstractOperation(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getTypeId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel() {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return description;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> validate(Map<String, Object> parameters) {
        // Never returns null; an empty list means the parameters passed.
        List<String> problems = new ArrayList<>();
        validateParameters(parameters, problems);
        return problems;
    }

    protected void validateParameters(Map<String, Object> parameters, List<String> problems) {
        for (OperationParameterDescriptor desc : getParameters()) {
            Object value = parameters.get(desc.getName());

            // there will be null left for a parameter that is not set
            if (value instanceof String) {
                // Trimming first makes a blank string count as unset, so a mandatory parameter
                // given only spaces is reported as missing.
                value = StringUtil.trimToNull((String) value);
            }

            // if parameter is mandatory but value is not specified, stop here with the problem description...
            if (value == null && desc.isMandatory()) {
                problems.add("Missing parameter " + desc.getLabel());
                // A missing value is not type-checked as well, so each parameter yields at most
                // one problem.
                continue;
            }

            // if value is of bad type, report this too
            validateValueType(desc, value, problems);
        }
    }

    protected void validateValueType(OperationParameterDescriptor desc, Object value, List<String> problems) {
        try {
            // The converted value is discarded. The call only tests conversion, and its
            // IllegalStateException message becomes the problem text.
            ConversionUtils.asObjectType(desc, value);
        } catch (IllegalStateException e) {
            problems.add("Parameter " + desc.getLabel() + ": " + e.getMessage());
        }
    }
    
    protected TaskMetadata createTaskMetadata(Map<String, Object> pars) {
        List<TaskParameter> params = new ArrayList<>();
        // create parameters
        for (OperationParameterDescriptor desc : getParameters()) {
            Object value = pars.get(desc.getName());
            // try to set default value if not specified (this is necessary only for parameters that are not required)
            if (value == null) {
                // The default applies only to null; a blank string passes through unchanged.
                // Nothing is validated here, so an unconvertible value throws
                // IllegalStateException from asObjectType.
                value = desc.getDefaultValue();
            }
            // and set a task parameter
            params.add(new TaskParameter(desc.getName(), desc.getLabel(), ConversionUtils.asObjectType(desc, value)));
        }
        return new TaskMetadata(getTypeId(), getLabel(), params);
    }
}
