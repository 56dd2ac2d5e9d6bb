/*
 * Turns each imported data row into one issue of a general issue type, and decides whether a
 * stored issue matches new data and how to merge the two. createIssues reads the problem text and
 * the record count columns, fills one attribute per type attribute from the column of the same
 * name, and adds problem detail messages when the type reports them. getUsedColumns names the
 * columns that path reads, plus the custom attribute columns. isSame and merge rely on
 * createIssues having created every type attribute on the data, and they assert this.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.core.md.importer.IIssueDataCreator;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.md.issues.GeneralIssueType;

import java.util.HashSet;
import java.util.Set;

public class GeneralIssueManager implements IIssueCreationManager {
	private static final String COLUMN_ISSUE_PROBLEM="issue_problem";
	private static final String COLUMN_ISSUE_NUM_REC="issue_record_count";

	/**
	 * Message type under which problem detail messages are stored; isSame compares them and merge
	 * copies them.
	 */
	static final String MSG_TYPE_PROBLEM_DETAIL="problem_msgs";
	
	private final GeneralIssueType issueType;
	private final IMdProvider mdProvider;
	private final AttributeMd[] attributes;

	public GeneralIssueManager(GeneralIssueType issueType, IMdProvider mdProvider) {
		this.issueType=issueType;
		this.mdProvider=mdProvider;
		// The attribute metadata is fetched once, and createIssues, getUsedColumns and merge all
		// reuse it.
		attributes=issueType.getAttributes();
	}

	@Override
	public void createIssues(IIssueDataInput input, IIssueDataCreator creator) {
		for (IDataRow dataRow : input) {
			IIssueData data=creator.newIssueData(dataRow, issueType);

			String problem=dataRow.getValue(COLUMN_ISSUE_PROBLEM);
			String strNumRec=dataRow.getValue(COLUMN_ISSUE_NUM_REC);

			data.setProblem(problem);

			// The empty-string concatenation turns a missing value into the text "null". A missing
			// count and a non-numeric count such as "12a" both end in IllegalStateException, which
			// stops the whole import loop.
			int numRec;
			try {
				numRec=Integer.parseInt(""+strNumRec);
			} catch (NumberFormatException e) {
				throw new IllegalStateException("Value of record count ("+strNumRec+") is not an integer ");
			}
			data.setNumRecords(numRec);
			
			// Each type attribute is filled from the column of the same name; isSame and merge
			// later assert that these attributes exist.
			for (AttributeMd att : attributes) {
				data.createAttribute(att.getName()).setValue(dataRow.getValue(att.getName()));
			}

			if (issueType.isReportsMessages()) {
				MessagesProcessor.setMessages(data, MSG_TYPE_PROBLEM_DETAIL, dataRow.getValue(COLUMN_PROBLEM_DETAILS), mdProvider);
			}
		}		
	}

	@Override
	public Set<String> getUsedColumns() {
		Set<String> ret=new HashSet<>();
		ret.add(COLUMN_ISSUE_PROBLEM);
		ret.add(COLUMN_ISSUE_NUM_REC);
		for (AttributeMd att : attributes) {
			ret.add(att.getName());
		}
		for (CustomAttributeMd att : issueType.getDefinedCustomAttributes()) {
			ret.add(att.getName());
		}
		return ret;
	}

	@Override
	public boolean isSame(IIssue issue, IIssueData data) {
		GeneralIssueType.Attrib[] attributes = issueType.getAttributes();
		for (GeneralIssueType.Attrib att : attributes) {
			IAttributeNode issAtt=issue.getAttribute(att.getName());
			IAttributeNode dataAtt=data.getAttribute(att.getName());
			AssertUtil.assertNotNull(dataAtt, "Attribute '"+att.getName()+"' was not created");
			
			// A stored issue that lacks an attribute the data has counts as a different issue.
			if (issAtt==null) return false;
			if (!ObjectUtils.objectsEqual(dataAtt.getValue(), issAtt.getValue())) return false;
		}
		// Problem detail messages take part in the comparison even when the type does not report
		// messages.
		if (!Message.messagesEqual(issue.getMessages(MSG_TYPE_PROBLEM_DETAIL), data.getMessages(MSG_TYPE_PROBLEM_DETAIL))) return false;
		return true;
	}

	@Override
	public void merge(IIssue issue, IIssueData data) {
		for (AttributeMd att : attributes) {
			IAttributeNode issAtt=issue.getAttribute(att.getName());
			IAttributeNode dataAtt=data.getAttribute(att.getName());
			AssertUtil.assertNotNull(dataAtt, "Attribute '"+att.getName()+"' was not created");
			// Attributes missing on the stored issue are created, so after merge the issue holds
			// every type attribute with the data's value.
			if (issAtt==null) {
				issAtt=issue.createAttribute(att.getName());
			}
			
			issAtt.setValue(dataAtt.getValue());
		}

		// Messages are replaced as a whole by the data's messages, not combined with them.
		issue.setMessages(MSG_TYPE_PROBLEM_DETAIL, data.getMessages(MSG_TYPE_PROBLEM_DETAIL));
	}
}
