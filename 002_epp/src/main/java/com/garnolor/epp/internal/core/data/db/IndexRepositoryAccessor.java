/*
 * Feeds issue beans into an IndexRepository and runs id-based queries on it. saveIndexes and
 * updateIndexes turn a bean into a field map and queue it in an insert batch or an update batch;
 * nothing reaches the index until flush commits the inserts and then the updates. rollback and
 * reopen replace both batches with new ones, rollback dropping what was queued and reopen first
 * committing it. Searches, counts and deletes go straight to the repository, outside the batches.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.epp.core.data.lucene.IndexRepository;
import com.garnolor.epp.core.data.lucene.IndexSortField;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class IndexRepositoryAccessor implements IIndexRepositoryAccessor {

    private IndexRepository indexRepository;
    /**
     * Queued new entries, committed by flush and discarded by rollback.
     */
    private IndexRepository.IndexBatchInserter cacheInsert;
    private IndexRepository.IndexBatchUpdater cacheUpdate;

    public IndexRepositoryAccessor(final IndexRepository repository) {
        this.indexRepository = repository;
        cacheInsert = repository.createBatchInserter();
        cacheUpdate = repository.createBatchUpdater();
    }

    /**
     * Converts a DbIssueBean object into a map usable by index repository.
     *
     * @param bean  issue to convert
     * @param roles role string to set with the issue
     * @return map describing the issue
     */
    private Map<String, Object> beanToMap(final DbIssueBean bean, final String roles) {
        // Both timestamps must be set, as getTime is called on each. Custom attributes go in last,
        // so one named like a fixed key, say "label", replaces that key's value.
        Map<String, Object> map = new HashMap<>();
        map.put("id", bean.getId());
        map.put("type", bean.getTypeId());
        map.put("instanceId", bean.getInstanceId());
        // Master status is stored as its numeric value widened to long.
        map.put("master_status", (long) bean.getMasterStatus().getNumericValue());
        map.put("status", bean.getStatus());
        map.put("assignee", bean.getAssigneeName());
        map.put("author", bean.getAuthorName());
        map.put("severity", bean.getSeverity());
        map.put("system", bean.getSystem());
        map.put("entity", bean.getEntity());
        map.put("score", bean.getScore());
        map.put("records", bean.getNumRecords());
        map.put("label", bean.getLabel());
        map.put("description", bean.getProblem());
        map.put("lastChange", bean.getLastChangeTimestamp().getTime());
        map.put("creationDate", bean.getCreationTimestamp().getTime());
        map.put("_roleString_", roles);
        map.putAll(bean.getCustomAttributes());
        return map;
    }

    @Override
    public int getFieldsCount(final int customAttributesCount) {
        // 16 is the number of fixed keys in beanToMap, not counting _roleString_. For example, 5
        // custom attributes give 21.
        return customAttributesCount + 16;
    }

    @Override
    public Collection<Map<String, Object>> searchByIdRange(final long startId, final long stopId, final int[] total) throws IOException {
        List<IndexSortField> sorting = new ArrayList<>();
        sorting.add(new IndexSortField("id", false));
        // Both ends are inclusive: startId 10 and stopId 20 match ids 10 through 20, sorted on id.
        Query q = NumericRangeQuery.newLongRange("id", startId, stopId, true, true);
        return indexRepository.searchEntries(q, sorting, total);
    }

    @Override
    public int searchOutOfRangeCount(final long startId, final long stopId) throws IOException {
        final BooleanQuery q = new BooleanQuery();
        // A query of prohibited clauses alone matches nothing, so every entry is matched first.
        q.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
        // With startId 10 and stopId 20, ids 9 and 21 are counted, and 10 through 20 are not.
        q.add(new BooleanClause(NumericRangeQuery.newLongRange("id", startId, stopId, true, true), BooleanClause.Occur.MUST_NOT));
        return indexRepository.countByQuery(q);
    }

    @Override
    public int entriesCount() throws IOException {
        // The full long range makes this a count of every entry with a numeric id.
        return indexRepository.countByQuery(NumericRangeQuery.newLongRange("id", Long.MIN_VALUE, Long.MAX_VALUE, true, true));
    }

    @Override
    public RepoFieldInfo getFieldInfo(final String name) {
        return indexRepository.getFieldInfo(name);
    }

    @Override
    public void saveIndexes(final DbIssueBean bean, final String role) throws IOException {
        Map<String, Object> map = beanToMap(bean, role);
        cacheInsert.addBatchEntry(map);
    }

    @Override
    public void updateIndexes(final DbIssueBean bean, final String role) throws IOException {
        Map<String, Object> map = beanToMap(bean, role);
        // An issue saved again before the flush is still queued in cacheInsert, unseen by the
        // index, so the update may create the entry; flush adds the inserts first and this update
        // then replaces them.
        cacheUpdate.addBatchUpdate(map, true);
    }

    @Override
    public List<Long> searchIds(final Query query, final List<IndexSortField> sortingFields, final int offset, final int count, final int[] totalHits) throws IOException {
        return indexRepository.searchIds(query, sortingFields, offset, count, totalHits);
    }

    @Override
    public void delete(final Long id) throws IOException {
        // Applied to the repository directly, not queued, so rollback does not undo it.
        indexRepository.deleteEntry(id);
    }

    @Override
    public void flush() throws IOException {
        cacheInsert.commit();
        cacheUpdate.commit();
    }

    @Override
    public void rollback() {
        // The old batches are dropped uncommitted, so their queued entries never reach the index.
        this.cacheInsert = indexRepository.createBatchInserter();
        this.cacheUpdate = indexRepository.createBatchUpdater();
    }

    @Override
    public void close() throws IOException {
        // Only commits the queued batches; the repository itself stays open.
        this.flush();
    }

    @Override
    public void reopen(final boolean rewrite) throws IOException {
        // Queued entries are committed before the repository closes, and new batches are made from
        // the reopened repository.
        this.flush();
        indexRepository.close();
        indexRepository.open(rewrite);
        this.cacheInsert = indexRepository.createBatchInserter();
        this.cacheUpdate = indexRepository.createBatchUpdater();
    }

    @Override
    public void setDirty(final boolean dirty) {
        indexRepository.setDirty(dirty);
    }

    @Override
    public boolean isDirty() {
        return indexRepository.isDirty();
    }

    @Override
    public boolean isIndexReadOnly() {
        return indexRepository.isReadOnly();
    }
}
