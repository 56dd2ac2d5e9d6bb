/*
 * Describes the index side of issue storage: writing an issue bean with its role string, searching
 * and counting by id, committing or dropping queued writes, reopening, and a dirty flag.
 * IndexRepositoryAccessor passes these to an IndexRepository, and DummyIndexRepositoryAccessor
 * answers with empty results and ignores writes.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.epp.core.data.lucene.IndexSortField;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;

public interface IIndexRepositoryAccessor {
    /**
     * The implementations here return the custom attribute count plus 16, or 0.
     */
    int getFieldsCount(final int customAttributesCount);

    Collection<Map<String, Object>> searchByIdRange(long startId, long stopId, int[] total) throws IOException;

    int searchOutOfRangeCount(final long startId, final long stopId) throws IOException;

    int entriesCount() throws IOException;

    RepoFieldInfo getFieldInfo(final String name);

    void saveIndexes(final DbIssueBean bean, final String role) throws IOException;

    void updateIndexes(final DbIssueBean bean, final String role) throws IOException;

    /**
     * The int array is passed on to the repository together with the query, sort fields and paging
     * values.
     */
    List<Long> searchIds(final Query query, final List<IndexSortField> sortingFields, final int offset, final int count, final int[] totalHits) throws IOException;

    void delete(final Long id) throws IOException;

    void flush() throws IOException;

    /**
     * Drops the entries queued since the last flush, as their transaction was rolled back.
     */
    void rollback();

    void close() throws IOException;

    void reopen(final boolean rewrite) throws IOException;

    void setDirty(final boolean dirty);

    boolean isDirty();

	boolean isIndexReadOnly();
}
