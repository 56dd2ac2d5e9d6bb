/*
 * Holds the outcome of an issue download, which is the number of exported issues.
 */
package com.garnolor.epp.internal.exporter;

public class DownloaderResult {

	private long issueCount;

	public long getIssueCount() {
		return issueCount;
	}

	public void setIssueCount(long issueCount) {
		this.issueCount = issueCount;
	}

}
