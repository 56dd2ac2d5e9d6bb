package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.operations.IOperation;

import java.util.List;

public interface IDataProvider {

    public static final String PNAME_DEFAULT_COMMIT_SIZE = "eppCommitSize";
    /**
     * Read once, when the interface is initialised, from the eppCommitSize system property. Falls
     * back to 100 when the property is unset or not an integer. Used by CommitManager as the
     * number of maybeCommit calls per commit.
     */
    public static final int DEFAULT_COMMIT_SIZE = Integer.getInteger(PNAME_DEFAULT_COMMIT_SIZE, 100);

    IIssue getIssueById(long issueId);

    /**
     * Find all issues from data provider based on conditions from {@link IIssueSearchParameters}. The result can be limited to
     * count issues starting at offset of all results of the query.
     *
     * @param searchParameters
     *            - Search conditions to find out all issues which match this conditions.
     * @param offset
     *            - Index of first result from all search result.
     * @param count
     *            - Number of results at most.
     * @param loadAttributes
     *            - If it will load attributes of each returned.
     * @param orderBy
     *            - Name of the one attribute to order the search result by.
     * @param descending
     *            - Flag if search result will be order descending.
     * @return List of issues based on search parameters and ranged by offset and count.
     */
    List<IIssue> findIssues(IIssueSearchParameters searchParameters, int offset, int count, boolean loadAttributes, String orderBy,
            boolean descending);

    /**
     * Filter-based search returning a paged result set instead of a plain list.
     */
    IIssuePagedResultSet<IIssue> findIssues(ItIssuesFilterDefinition filter, int offset, int count, boolean loadAttributes);

    /**
     * Similar to {@link IDataProvider#findIssues} but it uses visitor pattern. Thus it does not force large lists.
     */
    void visitIssues(IIssueVisitor visitor, IIssueSearchParameters searchParams, int offset, int count, boolean loadAttributesIncludingDetail,
            String orderBy, boolean descending);

    /**
     * Count all issues based on searchParameter.
     *
     * @param searchParameter
     *            - Parameters for search
     * @return count of all issues based on that search parameters.
     */
    int countIssues(IIssueSearchParameters searchParameter);

    void dispose() throws Exception;

    IMdProvider getMetadataProvider();

    // Issue handling

    IIssue createIssue(IIssueType type, String system, String entity, String instanceId, String authorName);

    IIssueInList createIssueInlist(IIssueType type, String system, String entity);

    /**
     * Returns all groups in one list; visitGrouped streams them to a visitor instead.
     */
    List<GroupResult> findGrouped(List<String> groupByExpressions, IIssueSearchParameters searchParams);

    /**
     * Each GroupResult is handed to the visitor. CollectingGroupResultVisitor gathers them into a
     * collection.
     */
    void visitGrouped(IGroupVisitor visitor, List<String> groupBy, IIssueSearchParameters searchParams);

    // Commit data

    void commit() throws Exception;

    /**
     * Counterpart of commit.
     */
    void rollback() throws Exception;

    /**
     * Returns operations which should be used for maintenance of {@link IDataProvider}
     */
    List<IOperation> getMaintenanceOperations();

    /**
     * Returns true if IndexRepository is in read only mode
     */
    boolean isIndexReadOnly();

    /**
     * The current issue is passed alongside its id.
     */
    void deleteIssue(long issueId, IIssue currentIssue);

    /**
     * Adapts this data provider to the given type.
     */
    <T> T adapt(Class<T> type);

    /**
     * Reindexates issues.
     *
     * @param monitor
     *            - IProgressMonitor for tracking of reindex progress
     * @param reason
     *            reason of reindexate operation
     * @return number of reindexated issues
     */
    long reindexIssues(IProgressMonitor monitor, String reason) throws Exception;

}
