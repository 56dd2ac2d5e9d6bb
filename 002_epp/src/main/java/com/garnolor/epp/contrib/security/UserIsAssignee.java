/*
 * Workflow condition that passes only when the issue under the key "issue" has a non-deleted
 * assignee whose username matches the current identity's name, ignoring case.
 */
package com.garnolor.epp.contrib.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.workflow.IWfCondition;

import java.util.Map;

/**
 * Condition, that checks whether issue assignee is the same as the logged user.
 */
public class UserIsAssignee implements IWfCondition {

  @Override
  public void init() {}

  @Override
  public boolean evaluate(IIdentity userIdentity, Map<String, Object> params) {
    // A value of any other type under this key makes the cast throw.
    IIssue issue = (IIssue)params.get("issue");
    if (issue == null) {
      return false;
    }

    DqitUser assignee = issue.getAssignee();
    // An absent or deleted assignee fails for every user, and so does a null name on either side.
    if (assignee == null || assignee.isDeleted()) {
      return false;
    } else {
      String userName = userIdentity.getName();
      String assigneeName = assignee.getUsername();
      if (userName == null || assigneeName == null) {
        return false;
      }
      return userName.equalsIgnoreCase(assigneeName);
    }
  }
}
