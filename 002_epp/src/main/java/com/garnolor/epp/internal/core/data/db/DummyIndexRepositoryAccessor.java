/*
 * Implements IIndexRepositoryAccessor with fixed answers and no state: searches return empty
 * lists, counts return zero, field info is null, and every write, flush and lifecycle call returns
 * without effect. Since setDirty is ignored, isDirty always reports false, while isIndexReadOnly
 * always reports true.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.epp.core.data.lucene.IndexSortField;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;

/**
 * Index accessor that stores nothing and always reports an empty, read-only index.
 */
public class DummyIndexRepositoryAccessor implements IIndexRepositoryAccessor {
    @Override
    public int getFieldsCount(final int customAttributesCount) {
        // Zero whatever the custom attribute count, unlike the count plus 16 of
        // IndexRepositoryAccessor.
        return 0;
    }

    @Override
    public Collection<Map<String, Object>> searchByIdRange(final long startId, final long stopId, final int[] total) throws IOException {
        // The total array is left as the caller passed it.
        return Collections.emptyList();
    }

    @Override
    public int searchOutOfRangeCount(final long startId, final long stopId) throws IOException {
        return 0;
    }

    @Override
    public int entriesCount() throws IOException {
        return 0;
    }

    @Override
    public RepoFieldInfo getFieldInfo(final String name) {
        // Callers get null for every field name and must handle it.
        return null;
    }

    @Override
    public void saveIndexes(final DbIssueBean bean, final String role) throws IOException {
        //DOES NOTHING
    }

    @Override
    public void updateIndexes(final DbIssueBean bean, final String role) throws IOException {
        //DOES NOTHING
    }

    @Override
    public List<Long> searchIds(final Query query, final List<IndexSortField> sortingFields, final int offset, final int count, final int[] totalHits) throws IOException {
        // totalHits is not written, and offset and count are ignored.
        return Collections.emptyList();
    }

    @Override
    public void delete(final Long id) throws IOException {
        //DOES NOTHING
    }

    @Override
    public void flush() throws IOException {
        //DOES NOTHING
    }

    @Override
    public void rollback() {
        //DOES NOTHING
    }

    @Override
    public void close() throws IOException {
        //DOES NOTHING
    }

    @Override
    public void reopen(final boolean rewrite) throws IOException {
        //DOES NOTHING
    }

    @Override
    public void setDirty(final boolean dirty) {
        //DOES NOTHING
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isIndexReadOnly() {
        return true;
    }
}
