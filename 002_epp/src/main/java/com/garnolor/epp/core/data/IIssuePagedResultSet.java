/*
 * Declares one page of query results: an iterable of records plus a separate total count.
 */
package com.garnolor.epp.core.data;

import java.util.Collections;

public interface IIssuePagedResultSet<T> {
    int totalCount();

    Iterable<T> getRecords();

    /**
     * Empty result: no records and a total of zero.
     */
    static class IssueEmptyResultSet<T> implements IIssuePagedResultSet<T> {
        @Override
        public Iterable<T> getRecords() {
            return Collections.<T>emptySet();
        }

        @Override
        public int totalCount() {
            return 0;
        }
    }
}
