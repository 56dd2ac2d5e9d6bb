/*
 * Workflow condition that passes when the identity holds any role in a comma-separated list. init
 * must run before evaluate: it splits the roles string into trimmed names and rejects empty
 * entries.
 */
package com.garnolor.epp.contrib.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.workflow.IWfCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Security condition, that checks whether the user has at least one of the given roles.
 */
public class UserIsInRole implements IWfCondition {
  //configuration parameters
  private String roles;
  /**
   * Parsed form of roles; it stays null until init succeeds, and evaluate treats null as not
   * initialized.
   */
  private List<String> roleList;

  /**{@inheritDoc}*/
  @Override
  public void init() {
    AssertUtil.assertNotNull(roles, "Parameter roles must be present for UserIsInRole condition.");
    List<String> ret = new ArrayList<String>();
    for (String token : StringUtil.split(roles, ',')) {
      token = token.trim();
      // An entry that is empty after trimming makes init fail rather than being skipped; " admin ,
      // editor " yields admin and editor.
      if (token.length() == 0) {
        throw new IllegalStateException("Invalid role constraint specification: '" + roles + "'");
      }
      ret.add(token);
    }
    roleList = ret;
  }

  /**{@inheritDoc}*/
  @Override
  public boolean evaluate(IIdentity userIdentity, Map<String, Object> params) {
    if (roleList == null) {
      throw new IllegalStateException("Condition not initialized");
    }
    // Checks roles in list order and stops at the first one the identity holds.
    for (String roleName : roleList) {
      if (userIdentity.hasRole(roleName)) {
        return true;
      }
    }
    return false;
  }

  public String getRoles() {
    return roles;
  }

  public void setRoles(String roles) {
    this.roles = roles;
  }
}
