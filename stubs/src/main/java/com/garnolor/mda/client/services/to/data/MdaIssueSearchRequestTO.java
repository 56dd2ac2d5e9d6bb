// Stand-in for the MDA web application's issue search (com.garnolor.mda.client.services.to.data.MdaIssueSearchRequestTO).
package com.garnolor.mda.client.services.to.data;

import com.garnolor.mda.client.services.to.data.filters.MdaTableFilterTO;
import com.garnolor.mda.shared.issues.ItIssueState;

/**
 * One page of the issue list: the table filter, an optional status, whether only the caller's
 * issues are wanted, and the page (first row, row count).
 */
public class MdaIssueSearchRequestTO {
	private final MdaTableFilterTO filter;
	private final ItIssueState state;
	private final boolean onlyMyIssues;
	private final int from;
	private final int size;

	public MdaIssueSearchRequestTO(MdaTableFilterTO filter, ItIssueState state, boolean onlyMyIssues, int from, int size) {
		this.filter = filter;
		this.state = state;
		this.onlyMyIssues = onlyMyIssues;
		this.from = from;
		this.size = size;
	}

	public MdaTableFilterTO getFilter() {
		return filter;
	}

	public ItIssueState getState() {
		return state;
	}

	public boolean isOnlyMyIssues() {
		return onlyMyIssues;
	}

	public int getFrom() {
		return from;
	}

	public int getSize() {
		return size;
	}
}
