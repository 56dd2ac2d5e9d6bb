// Stand-in for the issue service's issue message (com.garnolor.mda.it.shared.to.in.ItIssueMessagesTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A message of an issue with its severity value.
 */
public class ItIssueMessagesTO {
	private final String message;
	private final int severity;

	public ItIssueMessagesTO(String message, int severity) {
		this.message = message;
		this.severity = severity;
	}
}
