/*
 * Base for integrity checks. It holds the type id, label and description that a subclass supplies.
 * By default it declares two parameters, a user and an auto-fix flag, and rejects a run when
 * either is absent. It also looks up the stored result of the last run. The type id is the key
 * under which AbstractIntegrityTask saves results, so the two must match for getLastResult to find
 * anything.
 */
package com.garnolor.epp.core.operations.integrity;

import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.OperationParameterDescriptor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AbstractIntegrityOperation implements IIntegrityOperation {

    private static final String PARAM_LABEL_USER = "User";
    private static final String PARAM_LABEL_FIX_AUTO = "Fix Automatically";

    /**
     * The doubled quotes are MessageFormat's escape for one literal quote, so formatting with
     * "User" yields: Missing parameter 'User'.
     */
    private static final String MISSING_PARAMETER = "Missing parameter ''{0}''";

    private final String name;
    private final String label;
    private final String description;

    protected AbstractIntegrityOperation(String _name, String _label, String _description) {
        name = _name;
        label = _label;
        description = _description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getTypeId() {
        return name;
    }

    @Override
    public Collection<OperationParameterDescriptor> getParameters() {
        // Builds a new fixed-size list on each call. The auto-fix flag defaults to Boolean.FALSE,
        // while the user has no default.
        return Arrays.asList(new OperationParameterDescriptor[] {
            new OperationParameterDescriptor(PARAM_USER,  PARAM_LABEL_USER, DqitUser.class, true, null),
            new OperationParameterDescriptor(PARAM_FIX_AUTOMATICALLY,  PARAM_LABEL_FIX_AUTO, Boolean.class, true, Boolean.FALSE),
        });
    }

    @Override
    public List<String> validate(Map<String, Object> parameters) {
        // Only checks that each value is present, not its type. Errors come in a fixed order with
        // the auto-fix flag first, so an empty map gives two messages.
        List<String> errors = new ArrayList<String>();
        if (parameters.get(PARAM_FIX_AUTOMATICALLY) == null) {
            errors.add(MessageFormat.format(MISSING_PARAMETER, PARAM_LABEL_FIX_AUTO));
        }
        if (parameters.get(PARAM_USER) == null) {
            errors.add(MessageFormat.format(MISSING_PARAMETER, PARAM_LABEL_USER));
        }
        return errors;
    }

    @Override
    public OperationRunResult getLastResult(EppInstanceContext context) {
        // Looks up by name, which is the same key AbstractIntegrityTask.execute passes to
        // saveOperationResult for tasks built with this type id.
        return context.getLastOperationResult(name);
    }
}
