/*
 * Serves issue storage from a SQL database through IssueDao, keeps a Lucene index in step for
 * searches, and stores attachment contents as files in folders bucketed by issue ID. Searches that
 * touch only system fields go straight to the DAO. Any other field or sort column sends the query
 * to the index, which returns IDs that the DAO then loads in windows of 29. save and deleteIssue
 * write both the DB and the index, and commit and rollback settle both, DB first. The repair
 * operations change DB rows directly and mark the index dirty, so checkDataIndex reports a problem
 * until reindexIssues rebuilds the index.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.epp.core.data.CollectingGroupResultVisitor;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.GroupResult;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IGroupVisitor;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.data.lucene.IIndexRepository;
import com.garnolor.epp.core.data.lucene.IndexRepository;
import com.garnolor.epp.core.data.lucene.IndexSortField;
import com.garnolor.epp.core.data.lucene.LuceneUtils;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.operations.integrity.CheckDeletedUsersOperation;
import com.garnolor.epp.core.operations.integrity.CheckIndexConsistencyOperation;
import com.garnolor.epp.core.operations.integrity.CheckMetadataConsistencyOperation;
import com.garnolor.epp.core.operations.integrity.CheckOnlineServicesAvailabilityOperation;
import com.garnolor.epp.core.operations.integrity.CheckWorkflowStatusesOperation;
import com.garnolor.epp.core.operations.integrity.IIntegrityManager;
import com.garnolor.epp.core.operations.maintenance.DeleteObsoleteIssuesOperation;
import com.garnolor.epp.core.operations.maintenance.ReassignDeletedUserIssues;
import com.garnolor.epp.core.operations.maintenance.RebuildIndexOperation;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;
import com.garnolor.epp.internal.core.data.IssueHelper;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueAttachmentBean;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueHistoryItemBean;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueTable;
import com.garnolor.epp.internal.core.data.db.dao.GroupBean;
import com.garnolor.epp.internal.core.data.db.dao.IGroupBeanVisitor;
import com.garnolor.epp.internal.core.data.db.dao.IIssueBeanVisitor;
import com.garnolor.epp.internal.core.data.db.dao.IssueDao;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;

/**
 * One instance owns one connection and one index accessor, and dispose closes both. The DAO, the
 * user cache and the operation lists are built once and shared by every search and write made
 * through it.
 */
public class DbIssueDataProvider implements IDataProvider, IIntegrityManager {
    /**
     * The same connection is handed to IssueDao, so DAO statements, ID generation and
     * commit/rollback all run in one transaction.
     */
    private final IConnection conn;
    private final IIndexRepositoryAccessor indexRepoAccess;
    private IssueDao issueDao;
    private final IMdProvider mdProvider;
    /**
     * Holds users looked up by name for group results. Only successful lookups are stored and
     * entries are never removed.
     */
    private final Map<String, DqitUser> cachedUsers = new HashMap<>();
    private final IAuthManager authManager;
    /**
     * Set by dispose before any cleanup starts, so a second dispose fails even when the first one
     * threw part-way.
     */
    private volatile boolean closed;
    /**
     * Root folder for attachment files; getAttachmentFile builds per-issue subfolders beneath it.
     */
    private final File attachmentFolder;

    private List<IOperation> maintenanceOperations = new ArrayList<>();
    private List<IIntegrityOperation> integrityChecks = new ArrayList<>();
    /**
     * Largest number of IDs passed to one findIssuesForIds call in the index-driven search. For
     * example, 70 IDs are loaded as 29, 29 and 12.
     */
    private static final int QUERY_WINDOW_SIZE = 29;

    /**
     * The operation lists depend on whether the index is read-only. A read-only index gets neither
     * the rebuild operation nor the index-consistency check, because both need to write or compare
     * the index. List order is the order callers see through the getters.
     */
    public DbIssueDataProvider(IConnection conn, IIndexRepository indexRepository, IMdProvider mdProvider, File attachmentFolder, IAuthManager authManager, IRdmPersistenceLayer persistenceLayer, DbIssueTable table) {
        this.conn = conn;
        this.mdProvider = mdProvider;
        this.attachmentFolder = attachmentFolder;
        this.issueDao = new IssueDao(conn, persistenceLayer, table);
        this.indexRepoAccess = indexRepository.getAccessor();
        this.authManager = authManager;
        if(!indexRepository.isReadOnly()) {
            maintenanceOperations.add(new RebuildIndexOperation());
        }
        maintenanceOperations.add(new DeleteObsoleteIssuesOperation());
        maintenanceOperations.add(new ReassignDeletedUserIssues());

        integrityChecks.add(new CheckMetadataConsistencyOperation());
        integrityChecks.add(new CheckOnlineServicesAvailabilityOperation());
        integrityChecks.add(new CheckWorkflowStatusesOperation());
        integrityChecks.add(new CheckDeletedUsersOperation());
        if(!indexRepository.isReadOnly()) {
            integrityChecks.add(new CheckIndexConsistencyOperation());
        }
    }

    public IssueDao getIssueDao() {
        return issueDao;
    }

    public IIndexRepositoryAccessor getIndexRepoAccess() {
        return indexRepoAccess;
    }

    @Override
    public IIssue createIssue(IIssueType type, String system, String entity, String instanceId, String username) {
        DbIssueBean bean = makeIssueBean(type, system, entity, instanceId, username);
        return new DbIssue(bean, this, authManager);
    }

    /**
     * Builds an in-memory bean only; nothing reaches the DB until save sees it as not yet existing
     * and inserts it. The creating user becomes author, assignee and last editor at once. Status
     * and step come from the type's workflow's first step, and their string IDs must parse as
     * longs or a NumberFormatException escapes.
     */
    public DbIssueBean makeIssueBean(IIssueType type, String system, String entity, String instanceId, String username) {
        DbIssueBean bean = new DbIssueBean(true, false);

        // The ID is taken from the DB sequence now, so an issue that is never saved still consumes
        // a sequence value.
        bean.setId(generateId());
        bean.setTypeId(type.getId());
        bean.setSystem(system);
        bean.setEntity(entity);
        bean.setInstanceId(instanceId);
        bean.setAuthorName(username);
        bean.setAssigneeName(username);
        bean.setLastEditorName(username);
        IWfStep step = type.associatedWorkflow().getFirstStep();
        bean.setStatus(Long.parseLong(step.getStatus().getId()));
        bean.setStepId(Long.parseLong(step.getId()));
        bean.setSeverity(IssueSeverity.MEDIUM.getValue());
        // Two separate Date objects are created, so the creation and last-change timestamps may
        // differ by a millisecond.
        bean.setCreationTimestamp(new Date());
        bean.setLastChangeTimestamp(new Date());
        return bean;
    }

    /**
     * Issues, in-list issues and attachments all draw IDs from the single "dqit_sequence", so IDs
     * are unique across those kinds. A SQLException becomes an unchecked WrappingRuntimeException.
     */
    public long generateId() {
        try {
            return conn.nextId("dqit_sequence");
        } catch (SQLException e) {
            throw new WrappingRuntimeException("failed to generate next id: " + e.toString(), e);
        }
    }

    @Override
    public IIssueInList createIssueInlist(IIssueType type, String system, String entity) {
        // Uses a freshly generated ID and the shared DAO and auth manager; no row is written here.
        return new DbIssueInList(generateId(), issueDao, this, type, system, entity, authManager);
    }

    /**
     * Decides whether a search can be answered by the DAO alone. An empty set returns true, so a
     * search with no parameters and no sort column always takes the DB path.
     */
    private boolean isAllSystemFields(Set<String> fields) {
        for(String name : fields) {
            if(!DbDataProviderFactory.isSystemFieldName(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a list of ints into an OR of single-value inclusive ranges. For example, [1, 3]
     * matches a field value of 1 or 3. Null or empty input yields null, and the caller then adds
     * no clause at all.
     */
    private Query buildIntCollectionQuery(String attName, Collection<Integer> data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        BooleanQuery q = new BooleanQuery();
        for (Integer val : data) {
            q.add(NumericRangeQuery.newIntRange(attName, val, val, true, true), BooleanClause.Occur.SHOULD);
        }

        return q;
    }

    /**
     * Same shape as the int variant but with double ranges, so each value must match exactly as a
     * double.
     */
    private Query buildDoubleCollectionQuery(String attName, Collection<Double> data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        BooleanQuery q = new BooleanQuery();
        for (Double val : data) {
            q.add(NumericRangeQuery.newDoubleRange(attName, val, val, true, true), BooleanClause.Occur.SHOULD);
        }

        return q;
    }

    /**
     * Same shape as the int variant but with long ranges; null or empty input yields null.
     */
    private Query buildLongCollectionQuery(String attName, Collection<Long> data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        BooleanQuery q = new BooleanQuery();
        for (Long val : data) {
            q.add(NumericRangeQuery.newLongRange(attName, val, val, true, true), BooleanClause.Occur.SHOULD);
        }

        return q;
    }

    /**
     * Null elements are skipped, and so are values for which LuceneUtils builds no phrase query.
     * If every element is skipped, an empty BooleanQuery is still returned rather than null, so
     * the caller adds it as a required clause.
     */
    private Query buildStringCollectionQuery(String attName, Collection<String> data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        BooleanQuery q = new BooleanQuery();
        for (String val : data) {
            if (val == null) {
                continue;
            }

            Query pq = LuceneUtils.createPhraseQuery(attName, val);
            if (pq != null) {
                q.add(pq, BooleanClause.Occur.SHOULD);
            }
        }

        return q;
    }

    /**
     * Chooses the builder from the field's index data type. The unchecked casts only hold if the
     * collection's elements match that type; otherwise the ClassCastException surfaces while
     * iterating. Any other data type yields null, so that parameter drops out of the filter.
     */
    private Query buildCollectionQuery(String attName, Object value, RepoFieldInfo fieldInfo) {
        IndexRepository.LuceneFieldDataType dataType = fieldInfo.getDataType();
        switch (dataType) {
            case INT:
                return buildIntCollectionQuery(attName, (Collection<Integer>) value);
            case DOUBLE:
                return buildDoubleCollectionQuery(attName, (Collection<Double>) value);
            case LONG:
                return buildLongCollectionQuery(attName, (Collection<Long>) value);
            case STRING:
                return buildStringCollectionQuery(attName, (Collection<String>) value);
            default:
                return null;
        }
    }

    /**
     * ANDs the role filter with one required clause per non-null search parameter. The instanceof
     * checks run in order: severity, numeric interval, string interval, collection, then a plain
     * value. A value matching an earlier branch never reaches a later one.
     */
    private Query buildLuceneQuery(IIssueSearchParameters searchParams) {
        BooleanQuery topQuery = new BooleanQuery();
        topQuery.add(getRoleQuery(searchParams.getIdentity()), BooleanClause.Occur.MUST);    //role ACL
        for (Map.Entry<String, Object> entry : searchParams.entrySet()) {
            if(entry.getValue() == null) {
                continue;
            }
            String attName = entry.getKey();
            Object value = entry.getValue();
            // The search key is mapped to the field's lookup name in the index, which is the name
            // every clause below queries.
            RepoFieldInfo info = indexRepoAccess.getFieldInfo(attName);
            String lookupFieldName = info.getLookupName();

            Query q = null;
            if (value instanceof IssueSeverity) {   //search for severity
                int issueSeverity = ((IssueSeverity) value).getValue();
                q = NumericRangeQuery.newIntRange(lookupFieldName, issueSeverity, issueSeverity, true, true);
            } else if (value instanceof Number[]) { //search for numeric intervals
                // A Number[] is read as [min, max], and only the first two elements are used. A
                // null end leaves that side of the inclusive range open.
                Number[] values = (Number[]) entry.getValue();
                Number minValue = values[0];
                Number maxValue = values[1];
                if (minValue == null && maxValue == null) {
                    continue;
                }
                // The range takes the field's numeric type: DOUBLE and LONG fields get a double
                // or long range, the INT fields an int range.
                if (SortField.Type.DOUBLE == info.getSortFieldType()) {
                    q = NumericRangeQuery.newDoubleRange(lookupFieldName, toDouble(minValue), toDouble(maxValue), true, true);
                } else if (SortField.Type.LONG == info.getSortFieldType()) {
                    q = NumericRangeQuery.newLongRange(lookupFieldName, toLong(minValue), toLong(maxValue), true, true);
                } else {
                    // Every sort type other than DOUBLE and LONG also lands here. toInt truncates,
                    // so a bound of 2.7 becomes 2.
                    q = NumericRangeQuery.newIntRange(lookupFieldName, toInt(minValue), toInt(maxValue), true, true);
                }
            } else if (value instanceof String[]) { //search in intervals for field value
                String[] values = (String[]) value;
                // Inclusive range over the raw bytes of the two strings, so ordering is by byte
                // value, not by locale. For example, "a" to "c" matches "b" and "c" but not "d".
                q = new TermRangeQuery(lookupFieldName, new BytesRef(values[0]), new BytesRef(values[1]), true, true);
            } else if (value instanceof Collection) {
                q = buildCollectionQuery(lookupFieldName, value, info);
            } else {    //search for concrete term
                // A single value is turned into a query by the field info itself, so the match
                // rules for plain values are set per field.
                q = info.createSearchQuery(value);
            }
            if (q != null) {
                // Null clauses are left out, which widens the search instead of making it fail.
                topQuery.add(q, BooleanClause.Occur.MUST);
            }
        }
        return topQuery;
    }

    /**
     * ORs one term query on the "_roleString_" field for each role the identity may see. Null
     * roles are skipped. Because getValidRoles always adds the reserved role, the resulting query
     * always has at least one SHOULD clause.
     */
    private Query getRoleQuery(IIdentity identity) {
        BooleanQuery categoryQuery = new BooleanQuery();

        for (String role : getValidRoles(issueDao.getIssueRoles(), identity)) {
            if (role != null) {
                RepoFieldInfo info = indexRepoAccess.getFieldInfo("_roleString_");
                Query catQuery = info.createSearchQuery(role);
                categoryQuery.add(new BooleanClause(catQuery, BooleanClause.Occur.SHOULD));
            }
        }
        return categoryQuery;
    }

    /**
     * Keeps only the issue roles the identity holds, in DAO order. "reservedAllRole" is always
     * appended, so an index entry carrying that role string matches any identity.
     */
    private String[] getValidRoles(List<String> issueRoles, IIdentity identity) {
        List<String> ret = new ArrayList<>();
        for(String role : issueRoles) {
            if(identity.hasRole(role)) {
                ret.add(role);
            }
        }
        ret.add("reservedAllRole");
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * The three converters keep null as null, so an open interval end stays open instead of
     * becoming zero.
     */
    private Double toDouble(Number v) {
        if (v == null) {
            return null;
        }
        return v.doubleValue();
    }

    private Integer toInt(Number v) {
        if (v == null) {
            return null;
        }
        return v.intValue();
    }

    private Long toLong(Number v) {
        if (v == null) {
            return null;
        }
        return v.longValue();
    }

    /**
     * Sorting is applied only when a sort column is given. When total is a one-element array, the
     * accessor fills it with the overall hit count; findIssuesInternal passes null because it
     * needs only the IDs.
     */
    private List<Long> searchIndexForIds(IIssueSearchParameters searchParams, final int offset, final int count, String sortColumn, boolean descending, int[] total) throws IOException {
        List<IndexSortField> sortFields = new ArrayList<>();
        if (sortColumn != null) {
            sortFields.add(new IndexSortField(sortColumn, descending));
        }

        Query query = buildLuceneQuery(searchParams);

        return indexRepoAccess.searchIds(query, sortFields, offset, count, total);
    }

    /**
     * The sort column joins the searched fields because sorting on a non-system field also needs
     * the index. Both branches page in a loop: each round asks for the remaining count from the
     * current position, then advances the position by the amount requested and reduces what is
     * left by the amount the DAO reports.
     */
    public void findIssuesInternal(IIssueSearchParameters searchParams, int offset, int count, boolean load, String sortColumn, boolean descending, IIssueBeanVisitor<DbIssueBean> v) throws IOException, SQLException {
        Set<String> fields = new HashSet<>();
        fields.addAll(searchParams.keySet());
        if(sortColumn != null) {
            fields.add(sortColumn);
        }
        if(isAllSystemFields(fields)) {
            int pos = offset;
            int left = count;
            while(left > 0) {
                // A negative count from the DAO ends the search early.
                long curCount = issueDao.findIssues(searchParams, pos, left, v, load, sortColumn, descending);
                if(curCount < 0) {
                    return;
                }
                // For example, offset 20 and count 10 where the DAO reports 7: pos becomes 30 and
                // left becomes 3, so the next call asks for 3 issues starting at 30.
                pos += left;
                left -= curCount;
            }

        } else {
            int opos = offset;
            int left = count;
            while(left > 0) {
                //first phase - trying to find the IDs
                List<Long> ids = searchIndexForIds(searchParams, opos, left, sortColumn, descending, null);
                // An empty ID page means the index has no more matches, which ends the loop even
                // if fewer issues than requested were delivered.
                if(ids.isEmpty()) {
                    return;
                }
                int listLen = ids.size();
                int cnt = 0;

                //second phase - query the data for concrete entries
                int pos = 0;
                while(pos < listLen) {
                    int lim = Math.min(pos + QUERY_WINDOW_SIZE, listLen);
                    // Each window is a view over the ID list, and cnt sums what the DAO reports
                    // for every window of this page.
                    cnt += issueDao.findIssuesForIds(ids.subList(pos, lim), v, load);
                    pos = lim;
                }
                // Advances and shrinks exactly as the DB branch does. If cnt is less than the page
                // asked for, the next round searches the index again past the end of this page.
                opos += left;
                left -= cnt;
            }
        }
    }

    /**
     * The DAO already returns one page of beans. The wrapper builds new DbIssue objects on every
     * getRecords call, so repeated calls return different but equal-content issues.
     */
    public IIssuePagedResultSet<IIssue> findIssuesInternal(ItIssuesFilterDefinition filter, final int offset, final int count, final boolean load) {
        final IIssuePagedResultSet<DbIssueBean> beans = issueDao.findMdaFilterIssues(filter, offset, count, load);
        return new IIssuePagedResultSet<IIssue>() {

            @Override
            public Iterable<IIssue> getRecords() {
                Collection<IIssue> records = new ArrayList<>();
                for(DbIssueBean bean : beans.getRecords()) {
                    DbIssue issue = makeIssue(bean);
                    records.add(issue);
                }
                return records;
            }

            @Override
            public int totalCount() {
                return beans.totalCount();
            }
        };
    }

    @Override
    public List<IIssue> findIssues(final IIssueSearchParameters searchParams, int offset, int count, boolean load, String sortColumn, boolean descending) {
        try {
            // Pending DAO writes are flushed first so the query sees changes made earlier in this
            // transaction.
            issueDao.flush();
            final List<IIssue> ret = new ArrayList<>();
            IIssueBeanVisitor<DbIssueBean> v = new IIssueBeanVisitor<DbIssueBean>() {

                IIdentity identity = searchParams.getIdentity();

                // On top of the index role clause, each loaded issue is checked against the
                // identity's roles. Only issues that pass are collected, and false is returned to
                // the DAO for the ones that do not.
                @Override
                public boolean visit(DbIssueBean bean) {
                    DbIssue issue = makeIssue(bean);
                    //filter over roles of an issue to whom the issue is visible
                    if (IssueHelper.hasIssueRoles(issue, identity)) {
                        ret.add(issue);
                        return true;
                    }
                    return false;
                }
            };
            findIssuesInternal(searchParams, offset, count, load, sortColumn, descending, v);
            return ret;
        } catch (SQLException e) {
            throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to lookup in the index repository: " + e.toString(), e);
        }
    }

    @Override
    public IIssuePagedResultSet<IIssue> findIssues(final ItIssuesFilterDefinition filter, int offset, int count, boolean load) {
        try {
            // Flushes for the same reason as the other findIssues, then returns the DAO page
            // wrapped as issues.
            issueDao.flush();
            return findIssuesInternal(filter, offset, count, load);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
        }
    }

    private DbIssue makeIssue(DbIssueBean bean) {
        return new DbIssue(bean, this, authManager);
    }

    /**
     * Flushes queued DAO writes, then deletes the DB rows, then removes the index entry. SQL and
     * IO failures are wrapped separately so the message says which store failed.
     */
    @Override
    public void deleteIssue(long id, IIssue issue) {
        try {
            // delete issue data from database
            issueDao.flush();
            issueDao.deleteIssue(id);
            // delete issue data from index repository
            indexRepoAccess.delete(id);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("SQL problem when removing issue " + id, e);
        } catch (IOException e) {
            throw new WrappingRuntimeException("IO problem when removing issue " + id, e);
        }

    }

    /**
     * Returns null when no row exists for the ID; otherwise each call wraps a freshly loaded bean
     * in a new DbIssue.
     */
    @Override
    public IIssue getIssueById(long id) {
        try {
            DbIssueBean ib = issueDao.getIssueById(id);
            if (ib == null) {
                return null;
            }
            return new DbIssue(ib, this, authManager);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to load issue: " + e.toString(), e);
        }
    }

    @Override
    public IMdProvider getMetadataProvider() {
        return mdProvider;
    }

    /**
     * The index accessor is closed only if the flush succeeds. The connection is closed in every
     * case through finally.
     */
    @Override
    public void dispose() throws Exception {
        if(closed) {
            throw new IllegalStateException("Connection was already closed");
        }
        closed = true;
        try {
            issueDao.flush();
            indexRepoAccess.close();
        } finally {
            conn.close();
        }
    }

    /**
     * Each history row becomes its own DBIssueState, in the order the DAO returns them.
     */
    public List<IIssueState> getHistory(long id) {
        try {
            List<DbIssueHistoryItemBean> list = issueDao.getAllHistoryItems(id);
            List<IIssueState> ret = new ArrayList<>();
            for (DbIssueHistoryItemBean bean : list) {
                ret.add(new DBIssueState(bean, this, authManager));
            }
            return ret;
        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to load issue history: " + e.toString(), e);
        }
    }

    /**
     * Lists the attachment rows for the issue's ID and binds each one to the given issue object.
     */
    public List<DbAttachment> getAttachments(IIssue issue) {
        try {
            List<DbIssueAttachmentBean> list = issueDao.getIssueAttachments(issue.getId());
            List<DbAttachment> ret = new ArrayList<>();
            for (DbIssueAttachmentBean bean : list) {
                ret.add(new DbAttachment(bean, issue, this));
            }
            return ret;
        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to load issue history: " + e.toString(), e);
        }
    }

    /**
     * Returns null when the issue has no history row with that version.
     */
    public IIssueState getHistoryItem(long id, long version) {
        try {
            DbIssueHistoryItemBean bean = issueDao.getHistoryItem(id, version);
            if(bean == null) {
                return null;
            }
            return new DBIssueState(bean, this, authManager);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to load history item from database: " + e.toString(), e);
        }
    }

    /**
     * The bean must already be loaded. A bean not yet in the DB is inserted and indexed, then
     * flagged as existing; otherwise it is updated and re-indexed. The exists flag is set only
     * after both the insert and the indexing succeed, so a failed save leaves the bean new and a
     * retry inserts again. A history row recording the saved state is written last for both cases.
     */
    public void save(DbIssueBean bean, String action, String comment) throws SQLException, IOException {
        if(!bean.isLoaded()) {
            throw new IllegalStateException("Canot save bean which is not loaded.");
        }
        DbIssue issue = makeIssue(bean);
        if(!bean.isExists()) {
            issueDao.insertIssue(bean, issue);

            // The issue's role string is indexed with the bean, which is what getRoleQuery later
            // filters on.
            indexRepoAccess.saveIndexes(bean, issue.getRoleString());
            bean.setExists(true);
        } else {
            issueDao.updateIssue(bean, issue);

            indexRepoAccess.updateIndexes(bean, issue.getRoleString());
        }
        issueDao.insertHistoryItem(new DbIssueHistoryItemBean(bean, action, comment));
    }

    @Override
    public int countIssues(IIssueSearchParameters searchParams) {
        try {
            issueDao.flush();
            Set<String> fields = new HashSet<>();
            fields.addAll(searchParams.keySet());
            if(!isAllSystemFields(fields)) {
                int total[] = new int[1];
                // Asks the index for a one-hit page at offset 0 only so it fills total[0] with the
                // full hit count; the returned IDs are ignored.
                searchIndexForIds(searchParams, 0, 1, null, false, total);
                return total[0];
            }
            return issueDao.countIssues(searchParams);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to count issues: " + e.toString(), e);
        }
    }

    /**
     * Unlike findIssues, each bean the search yields is passed to the caller's visitor and
     * accepted without the per-issue role check.
     */
    @Override
    public void visitIssues(final IIssueVisitor visitor, final IIssueSearchParameters searchParams, final int offset, int count, boolean load, String sortColumn, boolean descending) {
        try {
            issueDao.flush();
            IIssueBeanVisitor<DbIssueBean> v = new IIssueBeanVisitor<DbIssueBean>() {
                @Override
                public boolean visit(DbIssueBean bean) {
                    visitor.visit(makeIssue(bean));
                    return true;
                }
            };
            findIssuesInternal(searchParams, offset, count, load, sortColumn, descending, v);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
        } catch (IOException e) {
            throw new WrappingRuntimeException("IO problem during execution: " + e.toString(), e);
        }
    }

    /**
     * Group names and data columns correspond by position. "assignee" and "author" columns hold
     * user names and are replaced by user objects; these are null when no user is found. Every
     * other column is passed through unchanged.
     */
    private GroupResult loadGroupResult(GroupBean result, List<String> groups) {
        Object[] loaded = new Object[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            String group = groups.get(i);
            if ("assignee".equals(group) || "author".equals(group)) {
                String name = (String) result.getData(i);
                loaded[i] = findUserByName(name);
            } else {
                loaded[i] = result.getData(i);
            }
        }
        return new GroupResult(result.getCount(), loaded);
    }

    /**
     * A name that was never found is not cached, so each later request for it queries the auth
     * manager again.
     */
    private DqitUser findUserByName(String name) {
        DqitUser user = cachedUsers.get(name); //cached users from before
        if (user != null) {
            return user;
        }
        user = EppUtil.findUser(authManager, name);
        if (user != null) {
            cachedUsers.put(name, user);
        }
        return user;
    }

    @Override
    public List<GroupResult> findGrouped(List<String> groups, IIssueSearchParameters searchParams) {
        List<GroupResult> results = new ArrayList<>();

        visitGrouped(new CollectingGroupResultVisitor(results), groups, searchParams);

        return results;
    }

    /**
     * Flushes first, then converts each GroupBean the DAO produces into a GroupResult as it
     * arrives, so groups are never all held in memory here. Callers in this class pass null search
     * parameters.
     */
    @Override
    public void visitGrouped(final IGroupVisitor visitor, final List<String> groups, IIssueSearchParameters searchParams) {
        try {
            issueDao.flush();
            IGroupBeanVisitor beanVisitor = new IGroupBeanVisitor() {
                @Override
                public void visit(GroupBean gr) {
                    visitor.visit(loadGroupResult(gr, groups));
                }
            };

            issueDao.visitGroupedIssues(beanVisitor, groups, searchParams);

        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to calculate groups: " + e.getMessage(), e);
        }
    }

    /**
     * Only the DB row is deleted here.
     */
    public void deleteAttachment(DbAttachment att) {
        try {
            issueDao.deleteAttachmentItem(att.getBean());
        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to delete attachment: " + e.getMessage(), e);
        }
    }

    /**
     * Takes a new ID, inserts the attachment row, then writes the stream to its file. Any
     * Throwable, including one from file IO after the row was inserted, is rethrown wrapped, and
     * the row stays in the open transaction.
     */
    public DbAttachment addAttachment(DbIssue dbIssue, String fileName, long fileSize, InputStream dataStream) {
        try {
            DbIssueAttachmentBean bean = new DbIssueAttachmentBean();
            bean.setId(generateId());
            bean.setIssueId(dbIssue.getId());
            bean.setName(fileName);
            bean.setSize(fileSize);
            issueDao.insertAttachmentItem(bean);
            saveAttachment(bean, dataStream);
            return new DbAttachment(bean, dbIssue, this);
        } catch (Throwable e) {
            throw new WrappingRuntimeException("Failed to save attachment: " + e.getMessage(), e);
        }
    }

    /**
     * The new size is set on the bean and the file is rewritten before the row is updated.
     */
    public void overwriteAttachment(final DbAttachment att, InputStream is, long size) {
        try {
            DbIssueAttachmentBean bean = att.getBean();
            bean.setSize(size);
            saveAttachment(bean, is);
            issueDao.updateAttachmentItem(bean);
        } catch (Throwable e) {
            throw new WrappingRuntimeException("Failed to save attachment: " + e.getMessage(), e);
        }
    }

    /**
     * Writes to the path from getAttachmentFile, replacing any existing file. The output stream is
     * always closed; the input stream is left for the caller to close.
     */
    private void saveAttachment(DbIssueAttachmentBean bean, InputStream is) throws IOException {
        File f = getAttachmentFile(bean.getIssueId(), bean.getId());
        FileOutputStream fos = new FileOutputStream(f);
        try {
            FsUtil.copy(is, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Buckets files by issueId / 1000. For example, issue 12345 with attachment 678 maps to folder
     * "12" and file "12345-678.bin". Missing folders are created even when the caller only wants
     * to read.
     */
    public File getAttachmentFile(long issueId, long attachmentId) {
        File folder = FilesystemUtils.combineFileNames(attachmentFolder, String.valueOf(issueId / 1000));
        if(!folder.isDirectory()) {
            folder.mkdirs();
        }
        return FilesystemUtils.combineFileNames(folder, issueId + "-" + attachmentId + ".bin");
    }

    @Override
    public void commit() throws Exception {
        // The DB transaction is committed before the index is flushed, so an index flush failure
        // leaves the DB changes already committed.
        conn.commitTransaction();
        indexRepoAccess.flush();
    }

    /**
     * The DB transaction is rolled back and the index entries queued by save are dropped with it.
     */
    @Override
    public void rollback() throws Exception {
        conn.rollbackTransaction();
        indexRepoAccess.rollback();
    }

    @Override
    public List<IOperation> getMaintenanceOperations() {
        // The returned lists are read-only views over lists that are filled only in the
        // constructor.
        return Collections.unmodifiableList(maintenanceOperations);
    }

    @Override
    public Collection<IIntegrityOperation> getIntegrityChecks() {
        return Collections.unmodifiableCollection(integrityChecks);
    }

    @Override
    public boolean isIndexReadOnly() {
        return indexRepoAccess.isIndexReadOnly();
    }

    /**
     * Same reopen(true) call that reindexIssues makes before refilling the index.
     */
    public void clearIndex() throws IOException {
        indexRepoAccess.reopen(true);
    }

    /**
     * countIssues with empty parameters takes the DB path, so total is the DB row count. The
     * monitor is given total + 1 units: one for reopening the index and one per issue. The dirty
     * flag is cleared up front and set again on any failure, so the index reads as clean only
     * after a complete run. The returned value is the count taken before the rebuild, not the
     * number of issues visited.
     */
    @Override
    public long reindexIssues(final IProgressMonitor monitor, String operationLabel) throws Exception {
        IIssueSearchParameters params = new IssueSearchParameters();
        final long total = countIssues(params);
        monitor.beginTask(operationLabel, total + 1);
        try {
            indexRepoAccess.setDirty(false);
            indexRepoAccess.reopen(true);
            monitor.worked(1);
            // All role mappings are deleted and then re-inserted per issue below, so they are
            // rebuilt along with the index.
            issueDao.deleteRoleIssueMapping();
            issueDao.findIssues(new IIssueBeanVisitor<DbIssueBean>() {
                int count = 0;
                @Override
                public boolean visit(DbIssueBean bean) {
                    try {
                        issueDao.insertIssueRoles(makeIssue(bean));
                        // Each issue is wrapped twice, once for the role insert and once for its
                        // role string.
                        indexRepoAccess.saveIndexes(bean, makeIssue(bean).getRoleString());

                        // The index is flushed every DEFAULT_COMMIT_SIZE issues, and once more
                        // after the loop for the remainder.
                        if(++count % DEFAULT_COMMIT_SIZE == 0) {
                            indexRepoAccess.flush();
                        }
                        monitor.worked(1);
                        return true;
                    } catch (Exception e) {
                        // Any failure is rethrown unchecked so it escapes the visitor and reaches
                        // the outer catch, which marks the index dirty.
                        e.printStackTrace();
                        throw new WrappingRuntimeException(e);
                    }
                }
            }, "id");
            indexRepoAccess.flush();
            return total;
        } catch (Exception e) {
            indexRepoAccess.setDirty(true);
            throw e;
        } finally {
            monitor.done();
        }
    }

    public IIndexRepositoryAccessor getIndexRepositoryAccessor() {
        return indexRepoAccess;
    }

    public void markIndexDirty() {
        indexRepoAccess.setDirty(true);
    }

    public boolean hasIndexDirty() {
        return indexRepoAccess.isDirty();
    }

    /**
     * Groups every issue by type and keeps only groups whose type ID is unknown to the metadata
     * provider. For example, with valid types A and B and DB groups A:5 and X:2, the result is
     * {X=2}.
     */
    @Override
    public Map<String, Long> countInvalidMetadataIssues() {
        flushData();

        final Map<String, Long> out = new HashMap<>();

        final Map<String, String> counts = new HashMap<>();
        counts.put("type", "cnt_issues");
        List<String> groups = new ArrayList<>();
        groups.add("type");
        // The valid type IDs are read once, before grouping starts.
        final Collection<String> validTypes = getMetadataProvider().getIssueTypesIds();

        visitGrouped(new IGroupVisitor() {
            @Override
            public void visit(GroupResult group) {
                long count = group.getCount();
                String type = (String) group.getData()[0];
                if(validTypes.contains(type)) {
                    return;
                }
                out.put(type, count);
            }
        }, groups, null);

        return out;
    }

    /**
     * Same flush as the other methods, but failures are wrapped without an added message.
     */
    private void flushData() {
        try {
            issueDao.flush();
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Rows are deleted only in the DB. The index is marked dirty only when something was deleted,
     * so a zero-row call leaves the index state as it was.
     */
    @Override
    public int deleteIssuesByType(String metaType) {
        try {
            int count = issueDao.deleteIssuesByType(metaType);
            if(count > 0) {
                indexRepoAccess.setDirty(true);
            }
            return count;
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Groups issues by step and type, and skips types outside the given collection and steps that
     * belong to the workflow. The step ID column must come back as a Long for the cast to work.
     * Step IDs are compared as decimal strings against the workflow's step IDs.
     */
    @Override
    public Map<Long, Long> countInvalidWfStepIssues(Collection<String> types, IWfWorkflow workflow) {
        List<String> groups = new ArrayList<>();
        groups.add("step_id");
        groups.add("type");

        final Set<String> validSteps = new HashSet<>();
        for(IWfStep step : workflow.getAllSteps()) {
            validSteps.add(step.getId());
        }

        final Map<Long, Long> out = new HashMap<>();
        visitGrouped(new IGroupVisitor() {
            @Override
            public void visit(GroupResult group) {
                long issCount = group.getCount();
                // Data positions follow the group list order: 0 is step_id, 1 is type.
                long invStepId = (Long) group.getData()[0];
                String typeId = (String) group.getData()[1];

                if(!types.contains(typeId)) {
                    return;     //don't process this type here
                }
                if(validSteps.contains(String.valueOf(invStepId))) {
                    return;     //valid step
                }
                // A step ID that occurs for several of the given types sums their counts.
                out.merge(invStepId, issCount, Long::sum);
            }
        }, groups, null);

        return out;
    }

    /**
     * Deletes once per issue type and sums the row counts. The index is marked dirty only if at
     * least one row went.
     */
    @Override
    public int deleteInvalidWfStepIssues(long invalidStepId, Collection<String> issueTypes) {
        try {
            int count = 0;
            for(String issueType : issueTypes) {
                count += issueDao.deleteIssuesInWfState(invalidStepId, issueType);
            }
            if(count > 0) {
                markIndexDirty();
            }
            return count;
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    @Override
    public int changeIssueWfStep(long wfInvalidStep, Collection<String> issueTypes, IWfStep step) {
        try {
            int count = 0;
            for(String issueType : issueTypes) {
                // Moves matching issues to the target step and to that step's status, with both
                // string IDs parsed as longs.
                count += issueDao.changeIssueWfStepAndState(wfInvalidStep, issueType, Long.valueOf(step.getStatus().getId()), Long.valueOf(step.getId()));
            }
            if(count > 0) {
                indexRepoAccess.setDirty(true);
            }
            return count;
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Despite its name, the map is keyed by step ID and holds that step's status ID. If two steps
     * share an ID, the later one wins.
     */
    private Map<Long, Long> makeStatusStepMap(Collection<IWfStep> steps) {
        Map<Long, Long> map = new HashMap<>();
        for(IWfStep step : steps) {
            map.put(Long.valueOf(step.getId()), Long.valueOf(step.getStatus().getId()));
        }
        return map;
    }


    /**
     * A group counts as inconsistent when it is at the first step with master status CLOSED, or at
     * the last step with master status INITIAL. It is also inconsistent when its step is unknown
     * to the workflow or its status differs from that step's status. For example, a group of 4 at
     * step 10, where step 10 maps to status 2 but the group has status 3, adds 4.
     */
    @Override
    public int countInconsistentWfStateIssues(final Collection<String> typeIds, final IWfWorkflow workflow) {
        List<String> groups = new ArrayList<>();
        groups.add("type");
        groups.add("step_id");
        groups.add("status");
        groups.add("master_status");

        final Long lFirstStep = Long.valueOf(workflow.getFirstStep().getId());
        final Long lLastStep = Long.valueOf(workflow.getLastStep().getId());

        final Map<Long, Long> step2status = makeStatusStepMap(workflow.getAllSteps());
        // A one-element array, so the anonymous visitor can add to the total.
        final int[] count = new int[1];
        visitGrouped(new IGroupVisitor() {
            @Override
            public void visit(GroupResult group) {
                boolean valid = true;
                Object[] data = group.getData();
                // Data positions follow the group list order: type, step_id, status,
                // master_status.
                String typeId = (String) data[0];
                long stepId = (Long) data[1];
                long status = (Long) data[2];
                long masterState = (Long) data[3];

                if(!typeIds.contains(typeId)) {
                    return;     //ignore those which are not interesting for us
                }
                if(stepId == lFirstStep.longValue() && masterState == IssueMasterStatus.CLOSED.getNumericValue()) {
                    valid = false;
                } else if(stepId == lLastStep.longValue() && masterState == IssueMasterStatus.INITIAL.getNumericValue()) {
                    valid = false;
                }

                if(valid) {
                    // Checked only when the master-status rules passed; a step missing from the
                    // map counts as invalid.
                    Long expectedStatus = step2status.get(stepId);
                    if(expectedStatus == null || status != expectedStatus.longValue()) {
                        valid = false;
                    }
                }

                if(!valid) {
                    // Long group counts are summed into an int.
                    count[0] += group.getCount();
                }
            }
        }, groups, null);
        return count[0];
    }


    @Override
    public int fixInconsistentWfStatusByStep(IWfStep step) {
        try {
            // The DAO does the repair for the whole step. Any change marks the index dirty because
            // the DB no longer matches it.
            int count = issueDao.fixInconsistentWfStatusByStep(step);
            if(count > 0) {
                indexRepoAccess.setDirty(true);
            }
            return count;
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    @Override
    public int fixInconsistentWfMasterStatusByStep(Collection<String> typeIds, IWfWorkflow workflow) {
        try {
            int count = 0;
            for(String typeId : typeIds) {
                // Repairs once per type against the workflow's first and last steps and sums the
                // row counts.
                count += issueDao.fixInconsistentWfMasterStatusByStep(typeId, workflow.getFirstStep(), workflow.getLastStep());
            }
            if(count > 0) {
                markIndexDirty();
            }
            return count;
        } catch (SQLException e) {
            throw new WrappingRuntimeException(e);
        }
    }

    /**
     * Number of DB entries compared against the index per range search.
     */
    private static final int REPO_CHECK_BATCH_SIZE = 100;

    /**
     * Returns null when the DB and index agree, or else a message saying why they do not. A dirty
     * index fails at once without reading anything. The check then compares entry counts and
     * finally compares IDs batch by batch. Reading the DB takes 20 of the 100 progress units and
     * the comparison takes 80.
     */
    @Override
    public String checkDataIndex(IProgressMonitor monitor) {
        monitor.beginTask("Checking data index", 100L);
        if(indexRepoAccess.isDirty()) {
            return "Some other operation has changed the DB data which has not yet been reflected in the index.";
        }
        // The (id, type) pairs are streamed into an ObjectStore that uses
        // IssueEntryInfo.SERIALIZER and the default temporary file provider. It is filled in ID
        // order because findIssues is sorted by "id".
        final ObjectStore<IssueEntryInfo> store = new ObjectStore<>(1000, IssueEntryInfo.SERIALIZER, DefaultTemporaryFileProvider.getInstance());
        try {
            IProgressMonitor sub = monitor.createSubProgress(20);
            try {
                sub.beginTask("Reading issue data from DB", 1L);
                issueDao.findIssues(new IIssueBeanVisitor<DbIssueBean>() {

                    @Override
                    public boolean visit(DbIssueBean bean) {
                        try {
                            store.write(new IssueEntryInfo(bean.getId(), bean.getTypeId()));
                        } catch (IOException e) {
                            // Thrown unchecked so it escapes the visitor; the outer catch wraps it
                            // again.
                            throw new IllegalStateException("IO problem creating DB issues store for the index check", e);
                        }
                        return true;
                    }
                }, "id");
                sub.worked(10);
                // Rewound so performRepositoryCheck reads the pairs from the start.
                store.rewind();
                sub.worked(5);
                int idxCount = indexRepoAccess.entriesCount();
                // A count mismatch is reported before any per-entry comparison.
                if(store.size() != idxCount) {
                    return "The number of entries does not match - DB has "+store.size() + " entries, index has "+idxCount+" entries";
                }
            } finally {
                sub.done();
            }

            String s;
            sub = monitor.createSubProgress(80);
            try {
                s = performRepositoryCheck(sub, store);
            } finally {
                sub.done();
            }
            return s;
        } catch (Exception e) {
            throw new WrappingRuntimeException(e);
        } finally {
            try {
                // Errors while closing the store are ignored so they cannot replace the result or
                // the original exception.
                store.close();
            } catch(Throwable e) {
            }
            monitor.done();
        }
    }

    /**
     * Reads up to 100 stored entries at a time and asks the index for every entry whose ID lies
     * between the batch's first and last IDs. The hit count must equal the batch size, which
     * catches index entries that are extra or missing inside that range. A short read marks the
     * final batch. When the entry count is an exact multiple of 100, one more pass reads nothing
     * and returns null.
     */
    private String performRepositoryCheck(IProgressMonitor monitor, ObjectStore<IssueEntryInfo> dbEntries) throws IOException {
        long count = dbEntries.size();
        if(count == 0) {
            return null;
        }

        monitor.beginTask("Checking index entries", count);
        //batches are read in the DB order (by id)
        IssueEntryInfo tmp[] = new IssueEntryInfo[REPO_CHECK_BATCH_SIZE];
        boolean stop = false;
        IIndexRepositoryAccessor accessor = getIndexRepositoryAccessor();
        int total[] = new int[1];
        Map<String, Integer> typeFieldMap = createTypeFieldMap(accessor);
        while(!stop) {
            int read = REPO_CHECK_BATCH_SIZE;
            try {
                for(int i = 0; i < REPO_CHECK_BATCH_SIZE; i++) {
                    IssueEntryInfo info = dbEntries.read();
                    if(info != null) {
                        tmp[i] = info;
                    } else {
                        read = i;
                        stop = true;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            if(stop && read == 0) {
                return null;
            }
            long idStart = tmp[0].getId();
            long idStop = tmp[read-1].getId();
            Collection<Map<String, Object>> indexed = accessor.searchByIdRange(idStart, idStop, total);
            // For example, a batch of 100 DB entries with IDs 5 to 240 and 101 index hits in that
            // range fails here.
            if(total[0] != read) {
                return "Inconsistent IDs";
            }
            String result = compareBatch(tmp, read, indexed, typeFieldMap, monitor);
            if(result != null) {
                return result;
            }

        }
        return null;
    }

    /**
     * For each known issue type, stores the index field count the accessor derives from the type's
     * number of custom attributes. A null attribute collection counts as zero.
     */
    private Map<String, Integer> createTypeFieldMap(IIndexRepositoryAccessor accessor) {
        Map<String, Integer> out = new HashMap<>();
        for(String type : getMetadataProvider().getIssueTypesIds()) {
            IIssueType issType = getMetadataProvider().getIssueMetadata(type);
            Collection<CustomAttributeMd> attrs = issType.getDefinedCustomAttributes();
            int size = attrs != null ? attrs.size() : 0;
            out.put(issType.getId(), accessor.getFieldsCount(size));
        }
        return out;
    }

    /**
     * Compares the batch pairwise, so the index hits must come in the same ascending ID order as
     * the DB entries. The index gives the ID back as a Long. Progress advances only for entries whose
     * type is still in the map, so issues of unknown types do not count.
     */
    private String compareBatch(IssueEntryInfo[] dbEntries, int count, Collection<Map<String, Object>> indexed, Map<String, Integer> typeFieldsMap, IProgressMonitor monitor) {
        Iterator<Map<String, Object>> it = indexed.iterator();
        for(int i = 0; i < count; i++) {
            Map<String, Object> data = it.next();
            Long idxId = (Long) data.get("id");
            if(idxId.longValue() != dbEntries[i].getId().longValue()) {
                return "Inconsistent IDs";
            }
            Integer fieldsCount = typeFieldsMap.get(dbEntries[i].getType());
            if(fieldsCount != null) {
                monitor.worked(1);
            }
        }
        return null;
    }

    /**
     * The DB ID and type of one issue, as written to the temporary store during the index check.
     */
    private static class IssueEntryInfo {
        private final Long id;
        private final String type;

        /**
         * Writes the ID and then the type, and reads them back in the same order; the two must
         * stay in step or stored entries will decode wrongly.
         */
        public static final ISerializer<IssueEntryInfo> SERIALIZER = new ISerializer<IssueEntryInfo>() {

            private ISerializer<String> STRING = SerializerFactory.getSafeSerializer(String.class);
            private ISerializer<Long> LONG = SerializerFactory.getSafeSerializer(Long.class);

            @Override
            public IssueEntryInfo deserialize(InputStream input) throws IOException {
                Long id = LONG.deserialize(input);
                String type = STRING.deserialize(input);
                return new IssueEntryInfo(id, type);
            }

            @Override
            public void serialize(IssueEntryInfo object, OutputStream output) throws IOException {
                LONG.serialize(object.getId(), output);
                STRING.serialize(object.getType(), output);
            }
        };

        private IssueEntryInfo(Long id, String type) {
            this.id = id;
            this.type = type;
        }


        public Long getId() {
            return id;
        }
        public String getType() {
            return type;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T adapt(Class<T> face) {
        if(IIntegrityManager.class.equals(face)) {
            return (T) this;
        }
        return null;
    }
}
