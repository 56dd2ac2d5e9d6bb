/*
 * Pairs a permission name with its workflow conditions; conditions start as an empty array, though
 * the setter accepts null and the getter returns whatever was stored.
 */
package com.garnolor.epp.internal.core.md.beans;

import com.garnolor.epp.core.workflow.IWfCondition;

public class PermissionConstraintsBean {
    private String permission;
    private IWfCondition[] conditions = new IWfCondition[0];

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public IWfCondition[] getConditions() {
        return conditions;
    }

    public void setConditions(IWfCondition[] conditions) {
        this.conditions = conditions;
    }

}
