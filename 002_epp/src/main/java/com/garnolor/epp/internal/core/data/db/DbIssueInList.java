/*
 * Stores a list of issue requests, each a system, entity and instance id, in the database under
 * this list's id, then queries the issues the dao reports as matched or unmatched for it.
 * addIssueRequest inserts rows numbered in call order; getMatchedIssues and getUnmatchedIssues
 * turn each result row into a DbIssue as the caller iterates. dispose flushes the dao and then
 * deletes the list's rows, so the list is gone afterwards.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.internal.core.data.db.dao.IssueDao;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DB-backed IIssueInList.
 *
 */
public class DbIssueInList implements IIssueInList {
	private final long id;
	private final IssueDao issueDao;
	/**
	 * Position given to the next request; starts at 0 and goes up by one per addIssueRequest, e.g.
	 * the third request gets 2.
	 */
	private int index;

	private final IIssueType type;
	private final String system;
	private final String entity;
	private final DbIssueDataProvider provider;
	private final IAuthManager authManager;

	public DbIssueInList(final long id,
	                     final IssueDao issueDao,
	                     final DbIssueDataProvider provider,
	                     final IIssueType type,
	                     final String system,
	                     final String entity,
	                     final IAuthManager authManager) {
		this.id = id;
		this.issueDao = issueDao;
		this.provider = provider;
		this.type = type;
		this.system = system;
		this.entity = entity;
		this.authManager = authManager;
	}

	public long getId() {
		return this.id;
	}

	public IssueDao getIssueDao() {
		return issueDao;
	}

	public IIssueType getType() {
		return type;
	}

	@Override
	public void addIssueRequest(final String system, final String entity, final String instanceId) {
		try {
			// The request takes the list's issue type, not one passed by the caller; SQL failures
			// are rethrown unchecked.
			issueDao.addInListItem(this.id, system, entity, instanceId, type.getId(), index++);
		} catch (SQLException e) {
			throw new WrappingRuntimeException("failed to insert an issue request: " + e.toString(), e);
		}
	}

	@Override
	public void dispose() throws Exception {
		issueDao.flush();
		issueDao.deleteInList(this.id);
	}

	@Override
	public IDisposableIterable<IssueEntry> getMatchedIssues() {
		try {
			final ResultSet rs = issueDao.getMatchedInListIssues(this.id);
			// Rows are read as the caller iterates; each becomes a DbIssue paired with the int at
			// column 22 of the row as its entry index.
			return new BaseResultSetIterable<IIssueInList.IssueEntry>(rs) {
				@Override
				protected IssueEntry extractRow(final ResultSet rs) throws SQLException {
					final IIssue iss = new DbIssue(issueDao.makeIssue(rs, true), provider, authManager);
					final int index = rs.getInt(22);
					return new IssueEntry(index, iss);
				}
			};
		} catch (SQLException e) {
			throw new WrappingRuntimeException("failed to query unmatched issues: " + e.toString(), e);
		}
	}

	@Override
	public IDisposableIterable<IIssue> getUnmatchedIssues() {
		try {
			// Only issues of this list's type are queried, and each row becomes a DbIssue without
			// an index.
			final ResultSet rs = issueDao.getUnmatchedInListIssues(this.id, type.getId());
			return new BaseResultSetIterable<IIssue>(rs) {
				@Override
				protected IIssue extractRow(final ResultSet rs) throws SQLException {
					return new DbIssue(issueDao.makeIssue(rs, true), provider, authManager);
				}
			};
		} catch (SQLException e) {
			throw new WrappingRuntimeException("failed to query unmatched issues: " + e.toString(), e);
		}
	}

}
