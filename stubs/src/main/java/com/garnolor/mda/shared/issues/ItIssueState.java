// Stand-in for the MDA web application's issue status (com.garnolor.mda.shared.issues.ItIssueState).
package com.garnolor.mda.shared.issues;

/**
 * A workflow status: its numeric id and label.
 */
public class ItIssueState {
	private final int id;
	private final String label;

	public ItIssueState(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
