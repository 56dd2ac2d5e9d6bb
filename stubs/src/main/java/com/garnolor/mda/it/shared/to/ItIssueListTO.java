// Stand-in for the issue service's page of issues (com.garnolor.mda.it.shared.to.ItIssueListTO).
package com.garnolor.mda.it.shared.to;

import com.garnolor.mda.it.shared.to.in.ItRecordTO;

import java.util.List;

/**
 * Rows of issues and the number of all matching issues.
 */
public class ItIssueListTO {
	private List<ItRecordTO> issues;
	private int count;

	public List<ItRecordTO> getIssues() {
		return issues;
	}

	public void setIssues(List<ItRecordTO> issues) {
		this.issues = issues;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
