package com.garnolor.epp.internal.importer.data;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.importer.IIssueData;

/**
 * A simple pair for storing an IIssueData object together with an IIssue object.
 */
public class IssueDataPair {
    private final IIssueData data;
    private final IIssue issue;

    public IssueDataPair(IIssueData data, IIssue issue) {
        this.data = data;
        this.issue = issue;
    }

    public IIssueData getData() {
        return this.data;
    }

    public IIssue getIssue() {
        return this.issue;
    }
}
