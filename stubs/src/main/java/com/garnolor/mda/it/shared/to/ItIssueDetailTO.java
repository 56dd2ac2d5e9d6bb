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
 * caller may do with it and the transitions the caller may run.
 */
public class ItIssueDetailTO {
	private final ItRecordTO record;
	private final ItHistoryTO[] history;
	private final ItIssueType type;
	private final String descriptionText;
	private final ItIssueState state;
	private ItOpenActionTO[] openActions;
	private Set<ItActionId> allowedActions;
	private ItWfTransitionTO[] transitions;

	public ItIssueDetailTO(ItRecordTO record, ItHistoryTO[] history, ItIssueType type, String descriptionText, ItIssueState state) {
		this.record = record;
		this.history = history;
		this.type = type;
		this.descriptionText = descriptionText;
		this.state = state;
	}

	public ItRecordTO getRecord() {
		return record;
	}

	public ItHistoryTO[] getHistory() {
		return history;
	}

	public ItIssueType getType() {
		return type;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public ItIssueState getState() {
		return state;
	}

	public ItOpenActionTO[] getOpenActions() {
		return openActions;
	}

	public void setOpenActions(ItOpenActionTO[] openActions) {
		this.openActions = openActions;
	}

	public Set<ItActionId> getAllowedActions() {
		return allowedActions;
	}

	public void setAllowedActions(Set<ItActionId> allowedActions) {
		this.allowedActions = allowedActions;
	}

	public ItWfTransitionTO[] getTransitions() {
		return transitions;
	}

	public void setTransitions(ItWfTransitionTO[] transitions) {
		this.transitions = transitions;
	}
}
