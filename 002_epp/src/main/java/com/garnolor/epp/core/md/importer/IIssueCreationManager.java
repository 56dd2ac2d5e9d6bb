package com.garnolor.epp.core.md.importer;

import com.garnolor.epp.core.data.IIssue;

import java.util.Set;

/**
 * Turns input rows into issues for one issue type. Column names it reads are matched
 * case-insensitively. isSame and merge reconcile an existing issue with the same issue read again
 * from a file.
 */
public interface IIssueCreationManager {
    /** Issue severity */
    String COLUMN_SEVERITY = "issue_severity";
    /** Unique ID of the issue record, used for matching */
    String COLUMN_INSTANCE_ID = "issue_instance_id";
    /** Issue entity */
    String COLUMN_ENTITY = "issue_entity";
    /** Override for issue system */
    String COLUMN_SYSTEM = "issue_system";
    /** Issue label */
    String COLUMN_LABEL = "issue_label";
    /** Custom score */
    String COLUMN_SCORE = "issue_score";
    /** Issue problem details */
    String COLUMN_PROBLEM_DETAILS = "issue_problem_details";

    /**
     * Creates the issues for the given data set and issue type.
     * @param in The input stream to read
     * @param dataCreator allows the user to create issue input data
     */
    void createIssues(IIssueDataInput in, IIssueDataCreator dataCreator);

    /**
     * Gets names of columns read by {@link #createIssues(IIssueDataInput, IIssueDataCreator)}. The set is case insensitive.
     */
    Set<String> getUsedColumns();

    /**
     * Checks whether the issue was created with the same data.
     */
    boolean isSame(IIssue issue, IIssueData data);

    /** Merges an existing issue with the data for the same issue read from file.  */
    void merge(IIssue issue, IIssueData data);
}
