// Stand-in for the issue service's history entry (com.garnolor.mda.it.shared.to.in.ItHistoryTO).
package com.garnolor.mda.it.shared.to.in;

import java.util.Date;

/**
 * One saved version of an issue: who saved it, with which action and comment, and when.
 */
public class ItHistoryTO {
	private final ItUserTO user;
	private final String action;
	private final String comment;
	private final Date timestamp;
	private final long version;

	public ItHistoryTO(ItUserTO user, String action, String comment, Date timestamp, long version) {
		this.user = user;
		this.action = action;
		this.comment = comment;
		this.timestamp = timestamp;
		this.version = version;
	}

	public ItUserTO getUser() {
		return user;
	}

	public String getAction() {
		return action;
	}

	public String getComment() {
		return comment;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public long getVersion() {
		return version;
	}
}
