// Stand-in for the issue service's edited fields (com.garnolor.mda.it.shared.to.in.ItIssueEditTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mdm.shared.to.UserTO;

/**
 * Fields of an issue to set; null leaves a field as it is.
 */
public class ItIssueEditTO {
	private final UserTO assignee;
	private final String label;
	private final String problem;
	private final ItSeverityTO severity;
	private final String description_text;

	public ItIssueEditTO(UserTO assignee, String label, String problem, ItSeverityTO severity, String description_text) {
		this.assignee = assignee;
		this.label = label;
		this.problem = problem;
		this.severity = severity;
		this.description_text = description_text;
	}

	public UserTO getAssignee() {
		return assignee;
	}

	public String getLabel() {
		return label;
	}

	public String getProblem() {
		return problem;
	}

	public ItSeverityTO getSeverity() {
		return severity;
	}

	public String getDescription_text() {
		return description_text;
	}
}
