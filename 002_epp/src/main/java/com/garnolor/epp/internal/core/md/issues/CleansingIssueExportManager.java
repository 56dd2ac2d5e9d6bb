/*
 * Writes one export row per cleansing issue. The fixed issue_* fields come first, then every
 * configured column the issue has an attribute for, then the source and standardization message
 * keys, and last all custom attributes. The column list is built once in the constructor and
 * shared by exportIssue and getUsedColumns.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.exporter.IIssueExportRow;
import com.garnolor.epp.core.md.exporter.IIssueExportWriter;
import com.garnolor.epp.core.md.issues.CleansingIssueType;
import com.garnolor.epp.core.md.issues.IssueTypeBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Exports cleansing issues. Columns are the source attributes, then the cleansed attributes, then
 * the custom attribute names, in that order; duplicates across these lists are kept. Then come the
 * keys of the source and the standardization problems, as the import reads them.
 */
public class CleansingIssueExportManager implements IIssueExportManager {
    /**
     * Fixed at construction; getUsedColumns exposes it only through an unmodifiable view.
     */
    private final List<String> columnNames;
    private final IMdProvider mdProvider;

    public CleansingIssueExportManager(CleansingIssueType issueType, IMdProvider mdProvider) {
        List<String> ret = new ArrayList<String>();
        for (AttributeMd attr : issueType.getSourceAttributes()) {
            ret.add(attr.getName());
        }
        for (AttributeMd attr : issueType.getCleansedAttributes()) {
            ret.add(attr.getName());
        }
        for (IssueTypeBase.CustomAttributeBean attr : issueType.getCustomAttributes()) {
            ret.add(attr.getName());
        }
        // These two names are listed so that getUsedColumns reports them; their values come from
        // the message keys written after the attribute loop.
        ret.add(CleansingIssueManager.COLUMN_ISSUE_SRC_PROBLEMS);
        ret.add(CleansingIssueManager.COLUMN_ISSUE_STD_PROBLEMS);
        this.columnNames = ret;
        this.mdProvider = mdProvider;
    }
    @Override
    public void exportIssue(IIssue issue, IIssueExportWriter writer) {
        IIssueExportRow row = writer.createNewRow();

        row.setValue("issue_id", Long.toString(issue.getId()));
        row.setValue("issue_entity", issue.getEntity());
        row.setValue("issue_system", issue.getSystem());
        row.setValue("issue_instance_id", issue.getInstanceId());
        // The status is left unset when the issue has no current workflow step, which avoids
        // dereferencing null.
        if (issue.getCurrentWorkflowStep() != null) {
            row.setValue("issue_status", issue.getCurrentWorkflowStep().getStatus().getId());
        }
        row.setValue("issue_score", issue.getScore());
        // Always written as 1, whatever the issue stores, matching the import, which sets one
        // record per cleansing row.
        row.setValue("issue_record_count", "1");
        row.setValue("issue_severity", issue.getSeverity());
        row.setValue("issue_label", issue.getLabel());
        row.setValue("issue_problem", issue.getProblem());

        // Columns without a matching attribute on the issue are skipped and left unset in the row.
        for (String colName : columnNames) {
            IAttributeNode attr = issue.getAttribute(colName);
            if (attr != null) {
                row.setValue(colName, attr.getValue());
            }
        }
        // Set after the attribute loop, so if an attribute shares one of these names, the message
        // keys are set on that column after it.
        row.setValue(CleansingIssueManager.COLUMN_ISSUE_SRC_PROBLEMS, MessagesProcessor.getMessageKeys(issue, "src", mdProvider));
        row.setValue(CleansingIssueManager.COLUMN_ISSUE_STD_PROBLEMS, MessagesProcessor.getMessageKeys(issue, "std", mdProvider));
        // add custom attributes
        GeneralIssueExportManager.addCustomeAtributes(issue, row);
    }

    @Override
    public Collection<String> getUsedColumns() {
        return Collections.unmodifiableList(columnNames);
    }
}
