/*
 * Builds manual merge issues from imported rows that share a matching group id. createIssues walks
 * the rows in input order, collects consecutive rows with the same group id and hands each
 * finished group to maybeEmitIssue. maybeEmitIssue writes the records, one resolution per record,
 * a merged result copied from the chosen master record, and a selection that points every
 * attribute at that master. isSame compares stored and new records keyed by system and id, and
 * merge copies the four attribute trees onto the issue.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.core.md.importer.IIssueDataCreator;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.md.issues.ManualMergeIssueType;
import com.garnolor.epp.core.operations.ITaskLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManualMergeIssueManager implements IIssueCreationManager {
	private static final String COLUMN_GROUP="issue_matching_group_id";
	private static final String COLUMN_RESOLUTION="issue_record_resolution";

	private final ManualMergeIssueType issueType;

	private final ITaskLogger logger;

	/**
	 * Upper bound on the rows kept per group, taken from the issue type.
	 */
	private final int maxCount;

	public ManualMergeIssueManager(ManualMergeIssueType issueType, ITaskLogger logger) {
		this.logger=logger;
		this.issueType=issueType;
		maxCount=issueType.getMaxRecords();
	}

	@Override
	public void createIssues(IIssueDataInput input, IIssueDataCreator creator) {
		String lastGroupId=null;
		List<IDataRow> rows=new ArrayList<>();
		for (IDataRow dataRow : input) {
			// Rows with a null or empty group id are dropped with a warning and do not end the
			// current group.
			String groupId=dataRow.getValue(COLUMN_GROUP);
			if (groupId==null || 0==groupId.length()) {
				logger.logWarning("Empty group id, skipping record");
				continue;
			}

			// Only adjacent rows are grouped, so the input must be ordered by group id, and a
			// group id that reappears later starts a new issue. Rows past maxCount are dropped
			// without a warning; for example, with maxCount 3 a group of 5 rows yields an issue
			// with 3 records.
			if (lastGroupId!=null && lastGroupId.equals(groupId)) {
				if (rows.size()<maxCount) {
					rows.add(dataRow);
				}
			} else {
				maybeEmitIssue(rows, creator);
				lastGroupId=groupId;
				rows.clear();
				rows.add(dataRow);
			}
		}
		// Emits the last group, which the loop leaves pending.
		maybeEmitIssue(rows, creator);
	}

	private void maybeEmitIssue(List<IDataRow> rows, IIssueDataCreator creator) {
		if (rows.isEmpty()) return;

		IDataRow firstRecord=rows.get(0);

		// A group of one row has nothing to merge and produces no issue.
		if (rows.size()==1) {
			logger.logWarning("Singleton record {0} skipped", firstRecord.getValue("issue_instance_id"));
			return;
		}

		IIssueData d = creator.newIssueData(firstRecord, issueType);
		d.setProblem("Manual merge");
		d.setNumRecords(rows.size());

		IAttributeNode node = d.createAttribute("records");
		List<String> suggestedResolutions = new ArrayList<>();
		for (IDataRow dataRow : rows) {
			dumpRecord(dataRow, node.createListItem());
			suggestedResolutions.add(dataRow.getValue(COLUMN_RESOLUTION));
		}

		IAttributeNode result=d.createAttribute("result");
	
		// "result" is created before "resolution" but is filled only after setResolution, because
		// the master index is needed to choose which row to copy.
		node=d.createAttribute("resolution");
		int msrIndex = setResolution(node, suggestedResolutions);
		// The merged result starts as a copy of the master record.
		dumpRecord(rows.get(msrIndex), result);
		
		String msrString=Integer.toString(msrIndex);
		
		// Each attribute's selection holds the master index as text, e.g. "2" when the third row
		// is the master, naming the record its result value was copied from.
		node = d.createAttribute("selection");
		for (AttributeMd att : issueType.getAttributes()) {
			node.createAttribute(att.getName()).setValue(msrString);
		}
	}

	// Suggested resolutions are used only if all of them are valid and exactly one record is marked "1";
	// otherwise the first record becomes the master one.
	private int setResolution(IAttributeNode node, List<String> suggestedResolutions) {
		// Trace: the suggestions [" 0","1",null,"2"] are all valid with a single "1" at index 1,
		// so the list becomes 0,1,0,2 and 1 is returned. The suggestions ["1","5","1"] are
		// invalid, so the list becomes 1,0,0 and 0 is returned.
		int msrIndex=-1;
		boolean suggestionValid=true;
		for (int i=0, l=suggestedResolutions.size(); i<l; i++) {
			String val=StringUtil.trimToNull(suggestedResolutions.get(i));
			if (val!=null) {
				// Any trimmed value other than a single digit from 0 to 4 invalidates all the
				// suggestions.
				if (val.length()!=1 || "01234".indexOf(val)<0) {
					suggestionValid=false;
				}

				if ("1".equals(val)) {
					if (msrIndex<0) {
						msrIndex=i;
					} else {
						suggestionValid=false;
					}
				}
			}
		}

		if (msrIndex<0) {
			suggestionValid=false;
		}

		if (suggestionValid) {
			for (int i=0, l=suggestedResolutions.size(); i<l; i++) {
				String val=StringUtil.trimToNull(suggestedResolutions.get(i));
				// Blank suggestions are stored as "0".
				node.createListItem().setValue(StringUtil.nvl(val,"0"));
			}
			
			return msrIndex;
		} else {
			node.createListItem().setValue("1");
			for (int i=1, l=suggestedResolutions.size(); i<l; i++) {
				node.createListItem().setValue("0");
			}

			return 0;
		}
	}

	private void dumpRecord(IDataRow dataRow, IAttributeNode node) {
		node.createAttribute("system").setValue(dataRow.getValue("issue_system"));
		node.createAttribute("id").setValue(dataRow.getValue("issue_instance_id"));
		
		for (AttributeMd att : issueType.getAttributes()) {
			node.createAttribute(att.getName()).setValue(dataRow.getValue(att.getName()));
		}
	}

	@Override
	public Set<String> getUsedColumns() {
		Set<String> ret=new HashSet<>();
		for (AttributeMd att : issueType.getAttributes()) {
			ret.add(att.getName());
		}
		for (CustomAttributeMd att : issueType.getDefinedCustomAttributes()) {
			ret.add(att.getName());
		}
		ret.add(COLUMN_GROUP);
		
		return ret;
	}

	@Override
	public boolean isSame(IIssue issue, IIssueData data) {
		List<IAttributeNode> issueRecords=issue.getAttribute("records").getList();
		List<IAttributeNode> dataRecords=data.getAttribute("records").getList();
		if (issueRecords.size()!=dataRecords.size()) return false;
		
		Map<String,IAttributeNode> dataNodesById= new HashMap<>();
		for (IAttributeNode node : dataRecords) {
			Map<String, IAttributeNode> atts = node.getAttributes();
			// Records are keyed by their system and id nodes, so the two lists may hold the same
			// records in a different order.
			String key=atts.get("system")+"\0"+atts.get("id");
			IAttributeNode old = dataNodesById.put(key, node);
			AssertUtil.assertNull(old, "Can't happen: duplicate records in the input");
		}

		for (IAttributeNode oldRecord : issueRecords) {
			Map<String, IAttributeNode> atts = oldRecord.getAttributes();
			String key=atts.get("system")+"\0"+atts.get("id");
			IAttributeNode newData=dataNodesById.get(key);
			// A stored record with no counterpart, or with any differing content, makes the issues
			// differ. Equal sizes plus every stored record found means both hold the same records.
			if (newData==null) return false;
			if (!oldRecord.deepEquals(newData)) return false;
		}
		
		return true;
	}

	@Override
	public void merge(IIssue issue, IIssueData data) {
		// Each of the four trees is copied from the data onto the issue, and is first created on
		// the issue when absent.
		for (String name : new String[] {"records", "selection", "resolution", "result"}) {
			IAttributeNode dataAtt = data.getAttribute(name);
			
			IAttributeNode issueAtt=issue.getAttribute(name);
			if (issueAtt==null) {
				issueAtt=issue.createAttribute(name);
			}
			
			issueAtt.deepCopyFrom(dataAtt);
		}
	}
}
