/*
 * Flattens a multi-record inconsistency issue into export rows, one per entry of its "records"
 * list. Each row carries the issue-level fields, that record's attribute values under record_
 * column names and the issue's "result" values under master_ column names, so the master values
 * repeat on every row. getUsedColumns lists the prefixed and custom-attribute columns written this
 * way.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.exporter.IIssueExportRow;
import com.garnolor.epp.core.md.exporter.IIssueExportWriter;
import com.garnolor.epp.core.md.issues.IssueTypeBase;
import com.garnolor.epp.core.md.issues.MultiRecordInconsistencyIssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MultiRecordInconsistencyIssueExportManager implements IIssueExportManager {

  private final MultiRecordInconsistencyIssueType issueType;

  public MultiRecordInconsistencyIssueExportManager(MultiRecordInconsistencyIssueType issueType) {
        this.issueType = issueType;
  }

  @Override
  public void exportIssue(IIssue issue, IIssueExportWriter writer) {
    // The result node is shared by all rows; an empty records list writes no row at all.
    IAttributeNode goldenRec = issue.getAttribute("result");
    List<IAttributeNode> records = issue.getAttribute("records").getList();

    for (int i = 0, l = records.size(); i < l; ++i) {
      IAttributeNode record = records.get(i);

      dumpRecord(issue, record.getAttributes(), goldenRec.getAttributes(), writer);
    }
  }

  private void dumpRecord(IIssue issue, Map<String, IAttributeNode> record,
                          Map<String, IAttributeNode> goldenRec,
                          IIssueExportWriter writer) {
    IIssueExportRow row = writer.createNewRow();

    row.setValue("issue_id", Long.toString(issue.getId()));
    row.setValue("issue_entity", issue.getEntity());

    // system and id are read without a null check, so every record node must carry them; the issue
    // manager's dumpRecord creates both for each record.
    row.setValue("issue_system", record.get("system").getValue());
    row.setValue("issue_instance_id", record.get("id").getValue());

    // Status is written only when the issue has a current workflow step.
    if (issue.getCurrentWorkflowStep() != null) {
      row.setValue("issue_status", issue.getCurrentWorkflowStep().getStatus().getId());
    }

    row.setValue("issue_score", issue.getScore());
    row.setValue("issue_record_count", issue.getNumRecords());
    row.setValue("issue_severity", issue.getSeverity());
    row.setValue("issue_label", issue.getLabel());
    row.setValue("issue_problem", issue.getProblem());

    for (AttributeMd attMd : issueType.getAttributes()) {
      String colName = attMd.getName();
      IAttributeNode attr = record.get(colName);

      // skip missing attributes
      if (attr != null) {
        row.setValue("record_" + colName, attr.getValue());
      }

      // The master_ value comes from the result node, and an attribute missing there likewise
      // leaves its column unset.
      attr = goldenRec.get(colName);
      if (attr != null) {
        row.setValue("master_" + colName, attr.getValue());
      }
    }

    // Custom attribute columns are filled by the shared helper of the general exporter.
    GeneralIssueExportManager.addCustomeAtributes(issue, row);
  }

  @Override
  public Collection<String> getUsedColumns() {
    // Order is all record_ columns, then all master_ columns, then custom attributes; the fixed
    // issue_ columns are not part of this list.
    List<String> ret = new ArrayList<>();
    for (AttributeMd attr : issueType.getAttributes()) {
      ret.add("record_" + attr.getName());
    }

    for (AttributeMd attr : issueType.getAttributes()) {
      ret.add("master_" + attr.getName());
    }

    for (IssueTypeBase.CustomAttributeBean attr : issueType.getCustomAttributes()) {
        ret.add(attr.getName());
    }
    return ret;
  }
}
