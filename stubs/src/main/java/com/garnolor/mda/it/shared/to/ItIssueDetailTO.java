// Stand-in for the issue service's issue detail (com.garnolor.mda.it.shared.to.ItIssueDetailTO).
package com.garnolor.mda.it.shared.to;

import com.garnolor.mda.it.shared.constant.ItActionId;
import com.garnolor.mda.it.shared.constant.ItIssueType;
import com.garnolor.mda.it.shared.to.in.ItHistoryTO;
import com.garnolor.mda.it.shared.to.in.ItOpenActionTO;
import com.garnolor.mda.it.shared.to.in.ItRecordTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mda.shared.issues.ItIssueState;

import java.util.Set;

/**
 * One issue in full: its row, history, type, description and status, what it opens, what the
 * caller may do with it and the transitions the caller may run. The stand-in does not keep the
 * type, the status and what the caller may do, which nothing here reads.
 */
public class ItIssueDetailTO {
	private final ItRecordTO record;
	private final ItHistoryTO[] history;
	private final String descriptionText;
	private ItOpenActionTO[] openActions;
	private ItWfTransitionTO[] transitions;

	public ItIssueDetailTO(ItRecordTO record, ItHistoryTO[] history, ItIssueType type, String descriptionText, ItIssueState state) {
		this.record = record;
		this.history = history;
		this.descriptionText = descriptionText;
	}

	public ItRecordTO getRecord() {
		return record;
	}

	public ItHistoryTO[] getHistory() {
		return history;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public ItOpenActionTO[] getOpenActions() {
		return openActions;
	}

	public void setOpenActions(ItOpenActionTO[] openActions) {
		this.openActions = openActions;
	}

	public void setAllowedActions(Set<ItActionId> allowedActions) {
	}

	public ItWfTransitionTO[] getTransitions() {
		return transitions;
	}

	public void setTransitions(ItWfTransitionTO[] transitions) {
		this.transitions = transitions;
	}
}
