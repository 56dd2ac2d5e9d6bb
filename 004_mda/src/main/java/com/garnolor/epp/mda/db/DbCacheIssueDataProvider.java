/*
 * Wraps a DbIssueDataProvider and keeps the shared MdaIssueCache up to date with issue writes. The
 * cache maps MDA keys, parsed from each issue's instance id, to the ids of the issues that carry
 * them. Most methods forward to the delegate unchanged. The methods that create, load, save or
 * delete issues wrap beans in DbCacheIssue objects bound to this provider and adjust the cache. A
 * save writes the database first, then the cache, then the search index, then history. The search
 * methods flush the DAO before reading, and the cache map is first filled by createMdaIssues when
 * MdaIssueCache.getInstance runs with no instance yet.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.GroupResult;
import com.garnolor.epp.core.data.IGroupVisitor;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.data.lucene.IIndexRepository;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;
import com.garnolor.epp.internal.core.data.IssueHelper;
import com.garnolor.epp.internal.core.data.db.DbAttachment;
import com.garnolor.epp.internal.core.data.db.DbIssue;
import com.garnolor.epp.internal.core.data.db.DbIssueDataProvider;
import com.garnolor.epp.internal.core.data.db.IIndexRepositoryAccessor;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueHistoryItemBean;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueTable;
import com.garnolor.epp.internal.core.data.db.dao.DbMdaIssueBean;
import com.garnolor.epp.internal.core.data.db.dao.IIssueBeanVisitor;
import com.garnolor.epp.internal.core.data.db.dao.IssueDao;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DbCacheIssueDataProvider implements IMdaItDataProvider {

	private final DbIssueDataProvider delegate;
	private final IssueDao issueDao;
	private final IIndexRepositoryAccessor indexRepoAccess;
	/**
	 * Process-wide singleton shared by every instance of this class; it is filled from whichever
	 * provider first reaches getInstance, and constructing later providers does not refill it.
	 */
	private final MdaIssueCache mdaIssues;
	private final IAuthManager authManager;
	
	// issues in this workflow step are kept out of the MDA issue cache
	private static long LAST_STEP = 3L;
	
	public DbCacheIssueDataProvider(IConnection conn, IIndexRepository indexRepository,
			IMdProvider mdProvider, File attachmentStorageFolder, IAuthManager authManager,
			IRdmPersistenceLayer persistenceLayer,
			DbIssueTable table) {
		this.delegate = new DbIssueDataProvider(conn, indexRepository, mdProvider, attachmentStorageFolder, authManager, persistenceLayer, table);
		this.issueDao = delegate.getIssueDao();
		this.indexRepoAccess = delegate.getIndexRepoAccess();
		// Must run after issueDao is set: when the cache is still empty, getInstance calls
		// createMdaIssues on this object, and that method reads through issueDao. createMdaIssues
		// does not use authManager, so it can be assigned afterwards.
		this.mdaIssues = MdaIssueCache.getInstance(this);
		this.authManager = authManager;	
	}
	
	public DbIssueDataProvider getDelegate() { return delegate; }
	
	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	/**
	 * Unwraps another caching provider so that two wrappers compare by their delegates; hashCode
	 * also returns the delegate's hash, so the two methods stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DbCacheIssueDataProvider) {
			obj = ((DbCacheIssueDataProvider) obj).delegate;
		}
		return delegate.equals(obj);
	}
	

	@Override
	public IIssue createIssue(IIssueType type, String system, String entity, String instanceId, String authorName) {
		DbIssueBean bean = delegate.makeIssueBean(type, system, entity, instanceId, authorName);
		return new DbCacheIssue(bean, this, authManager);
	}

	/**
	 * Takes a fresh id from the delegate and passes the DAO and this provider, so the list's issue
	 * queries yield DbCacheIssue objects.
	 */
	public IIssueInList createIssueInlist(IIssueType type, String system, String entity) {
		return new DbCacheIssueInList(delegate.generateId(), issueDao, this, type, system, entity, authManager);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	/**
	 * Flushes pending DAO writes before the query so the query can see them. The delegate streams
	 * matching beans to the visitor, which keeps only issues whose roles fit the identity taken
	 * from searchParams; offset, size and sorting are passed through to the delegate. SQL and
	 * index failures come back as WrappingRuntimeException with the cause attached.
	 */
	public List<IIssue> findIssues(IIssueSearchParameters searchParams, int offset,
			int size, boolean load, String sortBy, boolean reverse) {
		try {
			issueDao.flush();
			List<IIssue> ret = new ArrayList<>();
			IIdentity identity = searchParams.getIdentity();
			IIssueBeanVisitor<DbIssueBean> v = createVisitor(ret, identity);
			delegate.findIssuesInternal(searchParams, offset, size, load, sortBy, reverse, v);
			return ret;
		}
		catch (SQLException e) {
			throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
		}
		catch (IOException e) {
			throw new WrappingRuntimeException("Failed to lookup in the index repository: " + e.toString(), e);
		}
	}
	

	/**
	 * Flushes before reading, like the other findIssues, but the delegate builds the paged result
	 * itself, so the issues in it are returned without this provider's wrapping.
	 */
	@Override
	public IIssuePagedResultSet<IIssue> findIssues(ItIssuesFilterDefinition filter, int offset, int limit,
			boolean load) {
		try {
			issueDao.flush();
			return delegate.findIssuesInternal(filter, offset, limit, load);
		}
		catch (SQLException e) {
			throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
		}
	}
	
	/**
	 * Returns a visitor that turns each bean into a DbCacheIssue and appends it to ret only when
	 * IssueHelper.hasIssueRoles accepts it for identity. The visitor returns true for kept beans
	 * and false for rejected ones.
	 */
	private IIssueBeanVisitor<DbIssueBean> createVisitor(List<IIssue> ret, IIdentity identity) {
		return new IIssueBeanVisitor<DbIssueBean>() {

			@Override
			public boolean visit(DbIssueBean bean) {
				DbCacheIssue issue = makeIssue(bean);
				if (IssueHelper.hasIssueRoles(issue, identity)) {
					ret.add(issue);
					return true;
				} else {
					return false;
				}
			}
		};
	}

	/**
	 * Loads the issues straight from the DAO, passing the GOD identity to the role check instead
	 * of a caller's identity.
	 */
	@Override
	public List<IIssue> findIssuesById(Collection<Long> ids) {
		List<IIssue> ret = new ArrayList<>();
		IIdentity identity = IIdentity.GOD;
		IIssueBeanVisitor<DbIssueBean> v = createVisitor(ret, identity);
		try {
			issueDao.findIssuesForIds(ids, v, false);
		} catch (SQLException e) {
			throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
		}
		return ret;
	}
	
	@Override
	public Collection<Long> getMdaIssues(MdaIssueKey key) {
		return mdaIssues.getValue(key);
	}
	
	/**
	 * Builds the full cache map from storage after flushing pending writes. Beans in LAST_STEP are
	 * skipped; for every other bean, the instance id is parsed into keys and the bean's id is
	 * added to a HashSet for each key. For example, issue 42 with instance id N#5#7 lands in the
	 * sets for keys (5, N) and (7, N), and an instance id that cannot be parsed puts the issue
	 * under (-1, N).
	 */
	@Override
	public Map<MdaIssueKey, Collection<Long>> createMdaIssues() {
		try {
			issueDao.flush();
			Map<MdaIssueKey, Collection<Long>> result = new HashMap<>();
			IIssueBeanVisitor<DbMdaIssueBean> v = bean -> {
				long stepId = bean.getStepId();
				if (stepId == LAST_STEP) {
					return false;
				} else {
					String instance = bean.getInstanceId();
					Collection<MdaIssueKey> keys = MdaIssueKeyParser.parse(instance);
					long issueId = bean.getId();
					Long value = new Long(issueId);
					for (MdaIssueKey mdaIssueKey : keys) {
						Collection<Long> mdaIssueValues = result.get(mdaIssueKey);
						// The first id seen for a key creates its set; the set keeps ids unique
						// even if one instance id names the same key twice.
						if (mdaIssueValues == null) {
							HashSet<Long> set = new HashSet<>();
							set.add(value);
							result.put(mdaIssueKey, set);
						} else {
							mdaIssueValues.add(value);
						}
					}
					return true;
				}
			};
			issueDao.findMdaIssues(v);
			return result;
		}
		catch (SQLException e) {
			throw new WrappingRuntimeException("SQL problem during execution: " + e.toString(), e);
		}
	}

	
	/**
	 * The finally block adjusts the cache even when the delegate's delete throws. When the issue
	 * is given, only its id is removed under the keys parsed from its instance id. Without it, the
	 * keys to clean are unknown, so the whole map is rebuilt from storage. The delegate is always
	 * called with null for the issue.
	 */
	@Override
	public void deleteIssue(long id, IIssue issue) {
		try {
			delegate.deleteIssue(id, null);
		}
		finally {
			if (issue != null) {
				mdaIssues.delete(issue);
			} else {
				mdaIssues.reloadCache(this);
			}
		}
	}

	/**
	 * Returns null for an unknown id rather than throwing; a found bean is wrapped in a
	 * DbCacheIssue tied to this provider.
	 */
	@Override
	public IIssue getIssueById(long id) {
		try {
			DbIssueBean ib = issueDao.getIssueById(id);
			if (ib == null) {
				return null;
			}
			return new DbCacheIssue(ib, this, authManager);
		} 
		catch (SQLException e) {
			throw new WrappingRuntimeException("Failed to load issue: " + e.toString(), e);
		}
	}

	/**
	 * Methods that only forward to the delegate, like this one, leave the MDA cache untouched;
	 * after construction, only save, deleteIssue and deleteIssuesByType in this class change it.
	 */
	@Override
	public IMdProvider getMetadataProvider() {
		return delegate.getMetadataProvider();
	}

	public void dispose() throws Exception {
		delegate.dispose();
	}

	public List<IIssueState> getHistory(long id) {
		return delegate.getHistory(id);
	}

	public List<DbAttachment> getAttachments(IIssue issue) {
		return delegate.getAttachments(issue);
	}

	public IIssueState getHistoryItem(long id, long version) {
		return delegate.getHistoryItem(id, version);
	}

	
	/**
	 * Throws IllegalStateException for a bean that is not loaded. A bean not yet in storage is
	 * inserted, added to the cache and indexed, then marked as existing so the next save takes the
	 * update path. An existing bean is updated, and its cache entry is refreshed or removed
	 * depending on its step. Each save ends with a history item that records action and comment. A
	 * failure in an earlier step propagates before the later steps run, so the cache changes only
	 * after the row write succeeds.
	 */
	public void save(DbIssueBean bean, String action, String comment) throws SQLException, IOException {
		if (!bean.isLoaded()) {
			throw new IllegalStateException("Canot save bean which is not loaded.");
		}
		
		DbCacheIssue issue = makeIssue(bean);
		if (!bean.isExists()) {
			issueDao.insertIssue(bean, issue.getDelegate());
			insertMdaIssues(bean);
			indexRepoAccess.saveIndexes(bean, issue.getDelegate().getRoleString());
			bean.setExists(true);
		}
		else {
			issueDao.updateIssue(bean, issue.getDelegate());
			updateMdaIssues(bean);
			indexRepoAccess.updateIndexes(bean, issue.getDelegate().getRoleString());
		}
		issueDao.insertHistoryItem(new DbIssueHistoryItemBean(bean, action, comment));
	}
	
	/**
	 * A bean that has reached LAST_STEP has its id removed under every key parsed from its
	 * instance id. In any other step the id is added again, and the sets absorb it if it is
	 * already present.
	 */
	private void updateMdaIssues(DbIssueBean bean) {
		long stepId = bean.getStepId();
		DbCacheIssue issue = makeIssue(bean);
		
		if (stepId == LAST_STEP) {
			mdaIssues.delete(issue);
		}
		else {
			mdaIssues.updateCache(issue);
		}	
	}

	/**
	 * Adds the new issue's id under each key parsed from its instance id.
	 */
	private void insertMdaIssues(DbIssueBean bean) {
		DbCacheIssue issue = makeIssue(bean);
		mdaIssues.updateCache(issue);
	}
	

	@Override
	public int countIssues(IIssueSearchParameters searchParams) {
		return delegate.countIssues(searchParams);
	}

	public void visitIssues(IIssueVisitor visitor, IIssueSearchParameters searchParams, int offset,
			int size, boolean load, String sortBy, boolean reverse) {
		delegate.visitIssues(visitor, searchParams, offset, size, load, sortBy, reverse);
		
	}

	public List<GroupResult> findGrouped(List<String> groupby, IIssueSearchParameters searchParams) {
		return delegate.findGrouped(groupby, searchParams);
	}

	public void visitGrouped(IGroupVisitor visitor, List<String> groupby, IIssueSearchParameters searchParams) {
		delegate.visitGrouped(visitor, groupby, searchParams);
	}

	public void deleteAttachment(DbAttachment att) {
		delegate.deleteAttachment(att);
	}

	public DbAttachment addAttachment(DbIssue dbIssue, String fileName, long fileSize, InputStream dataStream) {
		return delegate.addAttachment(dbIssue, fileName, fileSize, dataStream);
	}

	public void overwriteAttachment(DbAttachment att, InputStream is, long size) {
		delegate.overwriteAttachment(att, is, size);
	}

	public File getAttachmentFile(long issueId, long attachmentId) {
		return delegate.getAttachmentFile(issueId, attachmentId);
	}

	@Override
	public void commit() throws Exception {
		delegate.commit();
	}

	public void rollback() throws Exception {
		delegate.rollback();
	}

	public List<IOperation> getMaintenanceOperations() {
		return delegate.getMaintenanceOperations();
	}

	public Collection<IIntegrityOperation> getIntegrityChecks() {
		return delegate.getIntegrityChecks();
	}

	public boolean isIndexReadOnly() {
		return delegate.isIndexReadOnly();
	}

	public void clearIndex() throws IOException {
		delegate.clearIndex();
		
	}

	public long reindexIssues(IProgressMonitor monitor, String indexOperation) throws Exception {
		return delegate.reindexIssues(monitor, indexOperation);
	}

	public IIndexRepositoryAccessor getIndexRepositoryAccessor() {
		return delegate.getIndexRepositoryAccessor();
	}

	public void markIndexDirty() {
		delegate.markIndexDirty();
	}

	public boolean hasIndexDirty() {
		return delegate.hasIndexDirty();
	}

	public Map<String, Long> countInvalidMetadataIssues() {
		return delegate.countInvalidMetadataIssues();
	}

	/**
	 * count stays 0 if the delegate throws, so the finally block reloads the whole cache only
	 * after a delete that reported at least one removed issue; a count of 0 leaves the cache as it
	 * is.
	 */
	public int deleteIssuesByType(String metaType) {
		int count = 0;
		try {
			count = delegate.deleteIssuesByType(metaType);
		}
		finally {
			if (count > 0) {
				mdaIssues.reloadCache(this);
			}
		}
		return count;
	}

	public Map<Long, Long> countInvalidWfStepIssues(Collection<String> types, IWfWorkflow workflow) {
		return delegate.countInvalidWfStepIssues(types, workflow);
	}

	public int deleteInvalidWfStepIssues(long invalidStepId, Collection<String> issueTypes) {
		return delegate.deleteInvalidWfStepIssues(invalidStepId, issueTypes);
	}

	public int changeIssueWfStep(long wfInvalidStep, Collection<String> issueTypes, IWfStep step) {
		return delegate.changeIssueWfStep(wfInvalidStep, issueTypes, step);
	}

	public int countInconsistentWfStateIssues(Collection<String> typeIds, IWfWorkflow workflow) {
		return delegate.countInconsistentWfStateIssues(typeIds, workflow);
	}

	public int fixInconsistentWfStatusByStep(IWfStep step) {
		return delegate.fixInconsistentWfStatusByStep(step);
	}

	public int fixInconsistentWfMasterStatusByStep(Collection<String> typeIds, IWfWorkflow workflow) {
		return delegate.fixInconsistentWfMasterStatusByStep(typeIds, workflow);
	}

	public String checkDataIndex(IProgressMonitor monitor) {
		return delegate.checkDataIndex(monitor);
	}
	
	public <T> T adapt(Class<T> face) {
		return delegate.adapt(face);
	}
	
	/**
	 * Wraps a bean in a DbCacheIssue bound to this provider; save, updateMdaIssues and
	 * insertMdaIssues each build a fresh wrapper from the same bean.
	 */
	private DbCacheIssue makeIssue(DbIssueBean bean) {
		return new DbCacheIssue(bean, this, authManager);
	}

}
