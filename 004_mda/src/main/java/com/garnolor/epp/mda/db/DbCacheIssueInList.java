/*
 * Handles an in-list issue request through a DbIssueInList, but makes the issues it returns
 * DbCacheIssue objects bound to the caching provider. Request handling, disposal, equality and
 * text go to the delegate. The matched and unmatched lists are queried here directly from the DAO
 * by the list's id.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.internal.core.data.db.BaseResultSetIterable;
import com.garnolor.epp.internal.core.data.db.DbIssueInList;
import com.garnolor.epp.internal.core.data.db.dao.IssueDao;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbCacheIssueInList implements IIssueInList {

	private DbIssueInList delegeate;
	private DbCacheIssueDataProvider provider;
	private long id;
	private IssueDao issueDao;
	private IIssueType type;
	private IAuthManager authManager;

    public DbCacheIssueInList(long id, IssueDao issueDao,
			DbCacheIssueDataProvider provider, IIssueType type, String system, 
			String entity, IAuthManager authManager) {
		this.id = id;
		this.issueDao = issueDao;
		this.provider = provider;
		this.type = type;
		this.authManager = authManager;
		// The delegate receives the provider's inner DbIssueDataProvider, not this caching one.
		this.delegeate = new DbIssueInList(id, issueDao, provider.getDelegate(), type, system, entity, authManager);
	}

	public void addIssueRequest(String system, String entity, String instanceId) {
		delegeate.addIssueRequest(system, entity, instanceId);
	}

	@Override
	public int hashCode() {
		return delegeate.hashCode();
	}

	public void dispose() throws Exception {
		delegeate.dispose();
	}

	/**
	 * The iterable holds the open ResultSet and converts rows only as it is walked. Each row
	 * becomes an issue paired with the integer in column 22 of that query's result, which
	 * IssueEntry takes as its index.
	 */
	public IDisposableIterable<IssueEntry> getMatchedIssues() {
		
		try {
			ResultSet rs = issueDao.getMatchedInListIssues(id);
			return new BaseResultSetIterable<IIssueInList.IssueEntry>(rs){
				@Override
				protected IssueEntry extractRow(ResultSet rs) throws SQLException {
					IIssue iss = new DbCacheIssue(issueDao.makeIssue(rs, true), provider, authManager);
					int index = rs.getInt(22);
					return new IssueEntry(index, iss);
				}
			};
			
		}
		catch (SQLException e) {
			throw new WrappingRuntimeException("failed to query unmatched issues: " + e.toString(), e);
		}
	}

	public IDisposableIterable<IIssue> getUnmatchedIssues() {
		try {
			// Unmatched issues are limited to this list's issue type through type.getId().
			ResultSet rs = issueDao.getUnmatchedInListIssues(id, type.getId());
			return new BaseResultSetIterable<IIssue>(rs){
				@Override
				protected IIssue extractRow(ResultSet rs) throws SQLException {
					return new DbCacheIssue(issueDao.makeIssue(rs, true), provider, authManager);
				}
			};
		
		}
		catch (SQLException e) {
			throw new WrappingRuntimeException("failed to query unmatched issues: " + e.toString(), e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return delegeate.equals(obj);
	}

	@Override
	public String toString() {
		return delegeate.toString();
	}
    
    
}
