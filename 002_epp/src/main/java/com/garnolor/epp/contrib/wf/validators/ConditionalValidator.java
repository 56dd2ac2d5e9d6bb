/*
 * Workflow validator that passes only when every configured condition evaluates true, and
 * otherwise reports one fixed message. init must run before validate: it requires the message to
 * be set, turns a null condition array into an empty one and initializes each condition.
 */
package com.garnolor.epp.contrib.wf.validators;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConditionalValidator implements IWfValidator {
    private IWfCondition[] conditions;
    private String message;

    @Override
    public void init() {
        AssertUtil.assertNotNull(message, "No message specified");
        // With an empty array validate has nothing to check and always passes.
        if (conditions == null)
            conditions = new IWfCondition[0];
        for (IWfCondition cond : conditions)
            cond.init();
    }

    @Override
    public List<String> validate(IIdentity userIdentity, Map<String, Object> params) {
        for (IWfCondition cond : conditions) {
            // Stops at the first false condition, so later conditions are not evaluated; a
            // single-element list with the message means invalid, and null means valid.
            if (!cond.evaluate(userIdentity, params))
                return Collections.singletonList(message);
        }
        return null;
    }

    public IWfCondition[] getConditions() {
        return conditions;
    }

    public void setConditions(IWfCondition[] conditions) {
        this.conditions = conditions;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
