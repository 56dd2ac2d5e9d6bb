// Stand-in for the issue service's open action (com.garnolor.mda.it.shared.to.in.ItOpenActionTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mda.it.shared.constant.ItIssueAction;

/**
 * What the MDA web application opens for an issue, and on which records.
 */
public class ItOpenActionTO {
	private final ItIssueAction action;
	private final ItActionLinkTO link;

	public ItOpenActionTO(ItIssueAction action, ItActionLinkTO link) {
		this.action = action;
		this.link = link;
	}

	public ItIssueAction getAction() {
		return action;
	}

	public ItActionLinkTO getLink() {
		return link;
	}
}
