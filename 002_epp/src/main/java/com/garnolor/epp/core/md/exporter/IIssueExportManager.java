package com.garnolor.epp.core.md.exporter;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;

import java.util.Collection;

/**
 * Creates export data for issue columns in an exporter.
 *
 */
public interface IIssueExportManager {

    /** Issue string id */
    String COLUMN_ISSUE_ID = "issue_id";
    /** Issue calculated status */
    String COLUMN_ISSUE_STATUS = "issue_status";
    /** Number of issue records */
    String COLUMN_NUM_RECORDS = "issue_record_count";
    /** Issue problem */
    String COLUMN_PROBLEM = "issue_problem";

    /**
     * Default columns for issues.
     */
    String[] DEFAULT_ISSUE_COLUMNS = new String[] { COLUMN_ISSUE_ID, IIssueCreationManager.COLUMN_ENTITY, IIssueCreationManager.COLUMN_SYSTEM, IIssueCreationManager.COLUMN_INSTANCE_ID, COLUMN_ISSUE_STATUS,
            IIssueCreationManager.COLUMN_SCORE, COLUMN_NUM_RECORDS, IIssueCreationManager.COLUMN_SEVERITY, IIssueCreationManager.COLUMN_LABEL, COLUMN_PROBLEM };

    /**
     * Gets the names of columns which are used by the given issue type. Must at least contain columns written in
     * {@link #exportIssue(IIssue, IIssueExportWriter)}. For indeterminate columns (like custom attributes) return only the static, configured ones, from {@link com.garnolor.epp.core.md.IIssueType#getDefinedCustomAttributes()}.
     * @return Set of column names for this issue type. Must be case-insensitive.
     */
    Collection<String> getUsedColumns();

    /**
     * Exports the attributes of the given issue into the {@link IIssueExportWriter}. Attributes for other issue types are ignored.
     * @param issue issue to export - never null
     * @param out The data will be put into the row retrieved using {@link IIssueExportWriter#createNewRow()}
     */
    void exportIssue(IIssue issue, IIssueExportWriter out);
}
