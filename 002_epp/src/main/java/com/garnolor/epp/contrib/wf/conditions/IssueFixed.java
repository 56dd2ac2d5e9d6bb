package com.garnolor.epp.contrib.wf.conditions;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.workflow.IWfCondition;

import java.util.Map;

/**
 * Condition which is :
 * 	- true when issue is in FIXED state
 * 	- false otherwise
 */
public class IssueFixed implements IWfCondition {

	@Override
	public boolean evaluate(IIdentity userIdentity, Map<String, Object> params) {
		IIssue issue = (IIssue) params.get("issue");
		// A missing issue makes this condition false rather than throwing.
		if (issue == null) {
			return false;
		}
		return issue.getType().getIssueOperationManager().isFixed(issue);
	}

	@Override
	public void init() {
	}

}
