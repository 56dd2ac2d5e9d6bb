/*
 * Writes one export row per general issue. The fixed issue_* fields come first, then each
 * configured column the issue has an attribute for, then the problem-detail keys for types that
 * report messages, and last every custom attribute. The static addCustomeAtributes is also called
 * by the cleansing exporter, so changing it changes both exports.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.epp.core.data.CustomAttribute;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.exporter.IIssueExportRow;
import com.garnolor.epp.core.md.exporter.IIssueExportWriter;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.issues.GeneralIssueType;
import com.garnolor.epp.core.md.issues.IssueTypeBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Exports general issues. Columns are the type's attributes followed by the custom attribute
 * names, and for a type that reports messages the keys of the problem details, as the import reads
 * them.
 */
public class GeneralIssueExportManager implements IIssueExportManager {
    private final List<String> columnNames;
    private final IMdProvider mdProvider;
    /**
     * Read once from the issue type; it decides both whether the problem-details column is listed
     * and whether exportIssue fills it.
     */
    private final boolean reportsMessages;

    public GeneralIssueExportManager(GeneralIssueType issueType, IMdProvider mdProvider) {
        List<String> ret = new ArrayList<String>();
        for (GeneralIssueType.Attrib attr : issueType.getAttributes()) {
            ret.add(attr.getName());
        }
        for (IssueTypeBase.CustomAttributeBean attr : issueType.getCustomAttributes()) {
            ret.add(attr.getName());
        }
        this.reportsMessages = issueType.isReportsMessages();
        if (reportsMessages) {
            ret.add(IIssueCreationManager.COLUMN_PROBLEM_DETAILS);
        }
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
            if (issue.getCurrentWorkflowStep() != null) {
                row.setValue("issue_status", issue.getCurrentWorkflowStep().getStatus().getId());
            }
            row.setValue("issue_score", issue.getScore());
            // Unlike the cleansing export, the stored record count is written, so an issue
            // grouping 3 records exports "3".
            row.setValue("issue_record_count", Integer.toString(issue.getNumRecords()));
            row.setValue("issue_severity", issue.getSeverity());
            row.setValue("issue_label", issue.getLabel());
            row.setValue("issue_problem", issue.getProblem());

            // Columns without an attribute on the issue stay unset. If an attribute has the
            // problem-details name, that column is set again just below when messages are
            // reported.
            for (String colName : columnNames) {
                IAttributeNode attr = issue.getAttribute(colName);
                if (attr != null) {
                    row.setValue(colName, attr.getValue());
                }
            }
            if (reportsMessages) {
                row.setValue(IIssueCreationManager.COLUMN_PROBLEM_DETAILS, MessagesProcessor.getMessageKeys(issue, GeneralIssueManager.MSG_TYPE_PROBLEM_DETAIL, mdProvider));
            }
            // Custom attributes are set last, so one whose name equals an earlier column is set on
            // that column again after it.
            addCustomeAtributes(issue, row);
    }

    @Override
    public Collection<String> getUsedColumns() {
        // A read-only view over the list built in the constructor.
        return Collections.unmodifiableList(columnNames);
    }

    public static void addCustomeAtributes(IIssue issue, IIssueExportRow row){
        // Each CustomAttribute's own name is used as the column, not the map key.
        for (Map.Entry<String, CustomAttribute> entry : issue.getCustomAttributeMap().entrySet()) {
            row.setValue(entry.getValue().getName(), entry.getValue().getValue());
        }
    }
}
