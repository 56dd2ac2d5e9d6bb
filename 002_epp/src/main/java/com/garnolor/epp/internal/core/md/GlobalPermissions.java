/*
 * Decides whether an operation is allowed by checking the conditions configured for it. Each
 * operation name maps to its condition array, built once in the constructor, and a check passes
 * only if every condition for that operation holds.
 */
package com.garnolor.epp.internal.core.md;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.common.ISecuredObject;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.internal.core.md.beans.PermissionConstraintsBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalPermissions implements ISecuredObject
{
    private Map<String, IWfCondition[]> conditions = new HashMap<String, IWfCondition[]>();
    public GlobalPermissions(PermissionConstraintsBean[] permissions)
    {
        // Each condition is initialised here, once, before any evaluation. If two beans name the
        // same permission, the later one's conditions replace the earlier ones in the map.
        for (PermissionConstraintsBean bean : permissions)
        {
            conditions.put(bean.getPermission(), bean.getConditions());
            for (IWfCondition cond : bean.getConditions())
            {
                cond.init();
            }
        }
    }

    @Override
    public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> params)
    {
        if (params == null)
        {
            // An empty map replaces null, so conditions always receive a map.
            params = Collections.<String, Object>emptyMap();
        }
        IWfCondition[] conds = conditions.get(operation);
        // An operation with no configured conditions is allowed.
        if(conds == null)
        {
            return true;
        }
        // Stops at the first failing condition, so the remaining conditions are not evaluated.
        for(IWfCondition cond: conds)
        {
            if(!cond.evaluate(identity, params))
            {
                return false;
            }
        }
        return true;
    }
}
