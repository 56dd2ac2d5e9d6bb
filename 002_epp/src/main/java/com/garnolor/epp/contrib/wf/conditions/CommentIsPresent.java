package com.garnolor.epp.contrib.wf.conditions;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.workflow.IWfCondition;

import java.util.Map;

/**
 * To evaluate successfully, a user comment must be present (not null, not empty string).
 */
public class CommentIsPresent implements IWfCondition {

	@Override
	public boolean evaluate(IIdentity userIdentity, Map<String, Object> params) {
		// A missing "comment" key gives null and fails the check. Whitespace-only text also fails,
		// since it is trimmed to null first.
		String comment = (String) params.get("comment");
		return (StringUtil.trimToNull(comment) != null);
	}

	@Override
	public void init() {
	}

}
