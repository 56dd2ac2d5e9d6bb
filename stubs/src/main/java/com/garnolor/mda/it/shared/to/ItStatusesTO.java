// Stand-in for the issue service's list of statuses (com.garnolor.mda.it.shared.to.ItStatusesTO).
package com.garnolor.mda.it.shared.to;

import com.garnolor.mda.shared.issues.ItIssueState;

/**
 * The workflow statuses the caller may see.
 */
public class ItStatusesTO {
	private final ItIssueState[] statuses;

	public ItStatusesTO(ItIssueState[] statuses) {
		this.statuses = statuses;
	}

	public ItIssueState[] getStatuses() {
		return statuses;
	}
}
