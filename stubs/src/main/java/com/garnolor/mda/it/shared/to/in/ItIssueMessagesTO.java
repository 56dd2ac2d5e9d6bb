// Stand-in for the issue service's issue message (com.garnolor.mda.it.shared.to.in.ItIssueMessagesTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A message of an issue with its severity value. Nothing here reads them, so the stand-in keeps
 * neither.
 */
public class ItIssueMessagesTO {

	public ItIssueMessagesTO(String message, int severity) {
	}
}
