// Stand-in for the issue service's record of an issue (com.garnolor.mda.it.shared.to.in.ItIssueInstanceIdTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;

/**
 * The record an issue is filed on: its kind and id.
 */
public class ItIssueInstanceIdTO {
	private final ItIssueTypeActionId issueActionType;
	private final long instanceId;

	public ItIssueInstanceIdTO(ItIssueTypeActionId issueActionType, long instanceId) {
		this.issueActionType = issueActionType;
		this.instanceId = instanceId;
	}

	public ItIssueTypeActionId getIssueActionType() {
		return issueActionType;
	}

	public long getInstanceId() {
		return instanceId;
	}
}
