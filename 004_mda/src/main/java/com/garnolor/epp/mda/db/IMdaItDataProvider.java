/*
 * Adds MDA lookups to IDataProvider: cached issue ids per key, a full key-to-ids build from
 * storage, and loading issues by id.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IMdaItDataProvider extends IDataProvider {
	
	Collection<Long> getMdaIssues(MdaIssueKey key);
	Map<MdaIssueKey, Collection<Long>> createMdaIssues();
	public List<IIssue> findIssuesById(Collection<Long> ids);
	
}
