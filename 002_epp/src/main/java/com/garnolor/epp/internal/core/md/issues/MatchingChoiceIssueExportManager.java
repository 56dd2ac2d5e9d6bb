/*
 * Exports a matching choice issue as a single row describing the issue's record and the candidate
 * chosen for it. The "selection" attribute holds the chosen candidate's index in the "candidates"
 * list, and a negative index means nothing was chosen, in which case the selected columns are
 * written as null. dumpAttributes writes one column per type attribute under a given prefix.
 * getUsedColumns lists those prefixed columns, the two selected identity columns and the custom
 * attribute names.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.exporter.IIssueExportRow;
import com.garnolor.epp.core.md.exporter.IIssueExportWriter;
import com.garnolor.epp.core.md.issues.IssueTypeBase;
import com.garnolor.epp.core.md.issues.MatchingChoiceIssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MatchingChoiceIssueExportManager implements IIssueExportManager {
	private static final String COLUMN_SELECTED_INSTANCE_ID = "issue_selected_instance_id";
	private static final String COLUMN_SELECTED_SYSTEM = "issue_selected_system";

	private final MatchingChoiceIssueType issueType;

	public MatchingChoiceIssueExportManager(MatchingChoiceIssueType issueType) {
		this.issueType = issueType;
	}

	@Override
	public void exportIssue(IIssue issue, IIssueExportWriter writer) {
		Map<String, IAttributeNode> record = issue.getAttribute("record").getAttributes();
		List<IAttributeNode> candidates = issue.getAttribute("candidates").getList();
		// The selection must parse as an integer, so a missing or non-numeric value throws
		// NumberFormatException; an index of 1 picks the second candidate.
		int selection = Integer.parseInt(issue.getAttribute("selection").getValue());

		IIssueExportRow row = writer.createNewRow();
		row.setValue("issue_id", Long.toString(issue.getId()));
		row.setValue("issue_entity", issue.getEntity());
		row.setValue("issue_system", record.get("system").getValue());
		row.setValue("issue_instance_id", record.get("id").getValue());
		if (issue.getCurrentWorkflowStep() != null) {
			row.setValue("issue_status", issue.getCurrentWorkflowStep().getStatus().getId());
		}
		row.setValue("issue_score", issue.getScore());
		row.setValue("issue_record_count", issue.getNumRecords());
		row.setValue("issue_severity", issue.getSeverity());
		row.setValue("issue_label", issue.getLabel()); 
		row.setValue("issue_problem", issue.getProblem());

		dumpAttributes(record, row, "record_");
		
		// Any negative value, e.g. -1, means no candidate was chosen.
		if (selection >= 0) {
			Map<String, IAttributeNode> selectedRecord = candidates.get(selection).getAttributes();
			row.setValue(COLUMN_SELECTED_INSTANCE_ID, selectedRecord.get("id"));
			row.setValue(COLUMN_SELECTED_SYSTEM, selectedRecord.get("system"));
			
			dumpAttributes(selectedRecord, row, "selected_");
		} else {
			row.setValue(COLUMN_SELECTED_INSTANCE_ID, null);
			row.setValue(COLUMN_SELECTED_SYSTEM, null);

			// Passing null still writes every selected_ column as null, so the row has the same
			// columns in both branches.
			dumpAttributes(null, row, "selected_");
		}
		GeneralIssueExportManager.addCustomeAtributes(issue, row);
	}

	private void dumpAttributes(Map<String, IAttributeNode> record, IIssueExportRow row, String prefix) {
		for (AttributeMd attr : issueType.getAttributes()) {
			// Missing nodes are written as null rather than skipped, so every prefixed column is
			// set on the row.
			String value=null;
			if (record!=null) {
				IAttributeNode node = record.get(attr.getName());
				if (node!=null) {
					value=node.getValue();
				}
			}
			
			row.setValue(prefix + attr.getName(), value);
		}
	}

	@Override
	public Collection<String> getUsedColumns() {
		// The list keeps its order: the selected identity columns first, then the record_ columns,
		// then the selected_ columns, then the custom attribute names.
		List<String> ret = new ArrayList<String>();

		ret.add(COLUMN_SELECTED_SYSTEM);
		ret.add(COLUMN_SELECTED_INSTANCE_ID);

		for (AttributeMd attr : issueType.getAttributes()) {
			ret.add("record_" + attr.getName());
		}

		for (AttributeMd attr : issueType.getAttributes()) {
			ret.add("selected_" + attr.getName());
		}
		for (IssueTypeBase.CustomAttributeBean attr : issueType.getCustomAttributes()) {
			ret.add(attr.getName());
		}

		return ret;
	}

}
