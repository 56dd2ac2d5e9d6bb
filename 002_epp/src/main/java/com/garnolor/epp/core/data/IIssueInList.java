/*
 * Declares a batch lookup: callers queue system, entity and instanceId requests, then iterate
 * matched issues, each paired with an index in IssueEntry, and unmatched issues, then call
 * dispose.
 */
package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;

public interface IIssueInList {
    void addIssueRequest(String system, String entity, String instanceId);

    IDisposableIterable<IssueEntry> getMatchedIssues();

    IDisposableIterable<IIssue> getUnmatchedIssues();

    void dispose() throws Exception;

    static class IssueEntry {
        private final long index;
        private final IIssue issue;

        public IssueEntry(final long index, final IIssue issue) {
            this.issue = issue;
            this.index = index;
        }

        public long getIndex() {
            return index;
        }

        public IIssue getIssue() {
            return issue;
        }
    }
}
