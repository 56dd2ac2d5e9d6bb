/*
 * Turns imported data rows into cleansing issue data and decides whether imported data matches an
 * existing issue, and if so updates it. createIssues copies every source and cleansed attribute,
 * the problem text, and the "src" and "std" message keys. isSame compares only source attributes
 * and "src" messages, and merge copies only those, so a matched issue keeps its cleansed values
 * and "std" messages.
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
import com.garnolor.epp.core.md.issues.CleansingIssueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleansingIssueManager implements IIssueCreationManager {

    private static final String COLUMN_ISSUE_PROBLEM = "issue_problem";
    /**
     * Package-visible so that the export manager writes the same column names that createIssues
     * reads.
     */
    static final String COLUMN_ISSUE_SRC_PROBLEMS = "issue_src_problems";
    static final String COLUMN_ISSUE_STD_PROBLEMS = "issue_std_problems";

    private final CleansingIssueType issueType;

    private final IMdProvider mdProvider;

    /**
     * Source attributes followed by cleansed attributes, in that order, built once in the
     * constructor.
     */
    private final AttributeMd[] attributes;
    private final AttributeMd[] sourceAttributes;

    public CleansingIssueManager(CleansingIssueType issueType, IMdProvider mdProvider) {
        this.issueType = issueType;
        this.mdProvider = mdProvider;

        sourceAttributes = issueType.getSourceAttributes();

        List<AttributeMd> allAttributes = new ArrayList<AttributeMd>();
        allAttributes.addAll(Arrays.asList(issueType.getSourceAttributes()));
        allAttributes.addAll(Arrays.asList(issueType.getCleansedAttributes()));

        attributes = allAttributes.toArray(new AttributeMd[allAttributes.size()]);
    }

    @Override
    public void createIssues(IIssueDataInput input, IIssueDataCreator creator) {
        for (IDataRow dataRow : input) {
            String problem = dataRow.getValue(COLUMN_ISSUE_PROBLEM);
            String srcProblems = dataRow.getValue(COLUMN_ISSUE_SRC_PROBLEMS);
            String stdProblems = dataRow.getValue(COLUMN_ISSUE_STD_PROBLEMS);

            IIssueData data = creator.newIssueData(dataRow, issueType);
            data.setProblem(problem);
            for (AttributeMd att : attributes) {
                // Every attribute is created even when the row has no value for it; isSame and
                // merge rely on this when they assert that the data attribute exists.
                data.createAttribute(att.getName()).setValue(dataRow.getValue(att.getName()));
            }
            MessagesProcessor.setMessages(data, "src", srcProblems, mdProvider);
            MessagesProcessor.setMessages(data, "std", stdProblems, mdProvider);
            // Each imported row counts as exactly one record.
            data.setNumRecords(1);
        }
    }

    @Override
    public Set<String> getUsedColumns() {
        // Built fresh on each call; a name that is both an attribute and a custom attribute
        // appears once in the set.
        Set<String> ret = new HashSet<String>();
        ret.add(COLUMN_ISSUE_PROBLEM);
        ret.add(COLUMN_ISSUE_SRC_PROBLEMS);
        ret.add(COLUMN_ISSUE_STD_PROBLEMS);
        for (AttributeMd att : attributes) {
            ret.add(att.getName());
        }

        // Custom attributes are reported as used columns although createIssues does not read them
        // itself.
        for (CustomAttributeMd att : issueType.getDefinedCustomAttributes()) {
            ret.add(att.getName());
        }
        return ret;
    }

    @Override
    public boolean isSame(IIssue issue, IIssueData data) {
        // Returns false as soon as a source attribute is missing on the existing issue or its
        // value differs; cleansed attributes and "std" messages play no part in the match.
        for (AttributeMd att : issueType.getSourceAttributes()) {
            IAttributeNode issAtt = issue.getAttribute(att.getName());
            IAttributeNode dataAtt = data.getAttribute(att.getName());
            AssertUtil.assertNotNull(dataAtt, "Attribute '" + att.getName() + "' was not created");

            if (issAtt == null) {
                return false;
            } else if (!ObjectUtils.objectsEqual(dataAtt.getValue(), issAtt.getValue())) {
                return false;
            }
        }
        // With all source values equal, the two are the same only if their "src" messages also
        // agree.
        if (!Message.messagesEqual(issue.getMessages("src"), data.getMessages("src"))) {
            return false;
        }
        return true;
    }

    @Override
    public void merge(IIssue issue, IIssueData data) {
        for (AttributeMd att : sourceAttributes) {
            IAttributeNode issAtt = issue.getAttribute(att.getName());
            IAttributeNode dataAtt = data.getAttribute(att.getName());
            AssertUtil.assertNotNull(dataAtt, "Attribute '" + att.getName() + "' was not created");
            // Attributes missing on the existing issue are created before the copy, so after merge
            // every source attribute is present.
            if (issAtt == null) {
                issAtt = issue.createAttribute(att.getName());
            }
            issAtt.setValue(dataAtt.getValue());
        }
        // Replaces the "src" messages as a whole rather than combining the two lists.
        issue.setMessages("src", data.getMessages("src"));
    }
}
