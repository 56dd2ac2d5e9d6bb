/*
 * Exports a manual merge issue as one row per merged record. exportIssue pairs the "records" list
 * with the "resolution" list by position and passes each pair, together with the "result" record,
 * to dumpRecord. dumpRecord writes the issue's common columns and that record's resolution. It
 * then writes each type attribute of the record under a record_ prefix and of the merged result
 * under a master_ prefix, followed by the custom attributes. getUsedColumns lists the prefixed
 * attribute columns, the resolution column and the custom attribute names.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.exporter.IIssueExportRow;
import com.garnolor.epp.core.md.exporter.IIssueExportWriter;
import com.garnolor.epp.core.md.issues.IssueTypeBase;
import com.garnolor.epp.core.md.issues.ManualMergeIssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ManualMergeIssueExportManager implements IIssueExportManager {
	private static final String COLUMN_RECORD_RESOLUTION="issue_record_resolution";

	private final ManualMergeIssueType issueType;

	public ManualMergeIssueExportManager(ManualMergeIssueType issueType) {
		this.issueType = issueType;
	}

	@Override
	public void exportIssue(IIssue issue, IIssueExportWriter writer) {
		IAttributeNode goldenRec=issue.getAttribute("result");
		List<IAttributeNode> records=issue.getAttribute("records").getList();
		List<IAttributeNode> resolutions=issue.getAttribute("resolution").getList();
		// Resolutions are matched to records by index, so both lists must have the same length;
		// for example, 3 records with 2 resolutions fail before any row is written.
		if (records.size()!=resolutions.size()) {
			throw new IllegalStateException("Issue "+issue.getId()+": record count does not match the resolution count!");
		}
		
		int l=records.size();
		for (int i=0; i<l; i++) {
			String res=resolutions.get(i).getValue();
			IAttributeNode record=records.get(i);
			dumpRecord(issue, record.getAttributes(), res, goldenRec.getAttributes(), writer);
		}
	}

	private void dumpRecord(IIssue issue, Map<String,IAttributeNode> record, String res, Map<String,IAttributeNode> goldenRec, IIssueExportWriter writer) {
		IIssueExportRow row=writer.createNewRow();
		row.setValue("issue_id", Long.toString(issue.getId()));
		row.setValue("issue_entity", issue.getEntity());
		// Each record node is expected to carry system and id; together they identify which source
		// record this row describes.
		row.setValue("issue_system", record.get("system").getValue()); 
		row.setValue("issue_instance_id", record.get("id").getValue()); 
		// The status is written only when the issue has a current workflow step; otherwise that
		// column is left unset.
		if (issue.getCurrentWorkflowStep()!=null) {
			row.setValue("issue_status", issue.getCurrentWorkflowStep().getStatus().getId());
		}
		row.setValue("issue_score", issue.getScore());
		row.setValue("issue_record_count", issue.getNumRecords());
		row.setValue("issue_severity", issue.getSeverity());
		row.setValue("issue_label", issue.getLabel());
		row.setValue("issue_problem", issue.getProblem());
		row.setValue(COLUMN_RECORD_RESOLUTION, res);
		for (AttributeMd attMd : issueType.getAttributes()) {
			String colName=attMd.getName();
			IAttributeNode attr=record.get(colName);
			// Attributes absent from the record or from the result are skipped rather than written
			// as empty, so those cells stay unset.
			if (attr!=null) {
				row.setValue("record_"+colName, attr.getValue());
			}
			attr=goldenRec.get(colName);
			if (attr!=null) {
				row.setValue("master_"+colName, attr.getValue());
			}
		}
		GeneralIssueExportManager.addCustomeAtributes(issue, row);
	}
	
	@Override
	public Collection<String> getUsedColumns() {
		List<String> ret=new ArrayList<>();
		for (AttributeMd attr : issueType.getAttributes()) {
			ret.add("record_"+attr.getName());
		}
		for (AttributeMd attr : issueType.getAttributes()) {
			ret.add("master_"+attr.getName());
		}
		ret.add(COLUMN_RECORD_RESOLUTION);
		for (IssueTypeBase.CustomAttributeBean attr : issueType.getCustomAttributes()) {
			ret.add(attr.getName());
		}
		
		return ret;
	}

}
