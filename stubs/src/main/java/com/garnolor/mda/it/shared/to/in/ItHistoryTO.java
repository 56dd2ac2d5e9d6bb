// Stand-in for the issue service's history entry (com.garnolor.mda.it.shared.to.in.ItHistoryTO).
package com.garnolor.mda.it.shared.to.in;

import java.util.Date;

/**
 * One saved version of an issue: who saved it, with which action and comment, and when. The
 * stand-in keeps the action, the comment and the version.
 */
public class ItHistoryTO {
	private final String action;
	private final String comment;
	private final long version;

	public ItHistoryTO(ItUserTO user, String action, String comment, Date timestamp, long version) {
		this.action = action;
		this.comment = comment;
		this.version = version;
	}

	public String getAction() {
		return action;
	}

	public String getComment() {
		return comment;
	}

	public long getVersion() {
		return version;
	}
}
