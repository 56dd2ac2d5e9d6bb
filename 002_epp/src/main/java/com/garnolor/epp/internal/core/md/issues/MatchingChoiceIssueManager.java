/*
 * Turns a stream of import rows, grouped by the issue_matching_group_id column, into
 * matching-choice issues and keeps re-imported issues in step with stored ones. createIssues
 * collects consecutive rows that share a group id and passes each finished group to
 * maybeEmitIssue. That method writes the first row as "record", the remaining rows as
 * "candidates", a "selection" of "-1" and one "0" resolution per candidate. isSame compares these
 * written nodes to decide whether fresh data matches a stored issue, and merge then copies four of
 * them onto it.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.core.md.importer.IIssueDataCreator;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.md.issues.MatchingChoiceIssueType;
import com.garnolor.epp.core.operations.ITaskLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IIssueCreationManager} for the matching choice issue type. To be able to use this manager, you must provide
 * columns containing <code>issue_matching_group_id</code> for grouping duplicate records, <code>issue_instance_id</code> and
 * <code>issue_system</code> for record identification and also all attributes defined in the issue type.
 */
public class MatchingChoiceIssueManager implements IIssueCreationManager {

  /**
   * Rows are grouped only while this column keeps the same value on consecutive rows, so the input
   * must arrive sorted or clustered by it.
   */
  private static final String COLUMN_GROUP = "issue_matching_group_id";

  private final ITaskLogger logger;

  private final MatchingChoiceIssueType issueType;

  /**
   * Upper bound on rows kept per group, read once from the issue type; rows past it are dropped
   * rather than split into another issue.
   */
  private final int maxCount;

  /**
   * Create MatchingChoiceIssueManager manager instance
   * @param issueType type of issue for which the manager is intended.
   * @param logger logger to record warnings though
   */
  public MatchingChoiceIssueManager(MatchingChoiceIssueType issueType, ITaskLogger logger) {
    this.logger = logger;
    this.issueType = issueType;
    this.maxCount = issueType.getMaxRecords();
  }

  @Override
  public void createIssues(IIssueDataInput input, IIssueDataCreator creator) {
    // Null until the first usable row, so that row takes the else branch and starts a group;
    // flushing the still-empty list there does nothing.
    String lastGroupId = null;
    List<IDataRow> rows = new ArrayList<>();

    for (IDataRow dataRow : input) {
      String groupId = dataRow.getValue(COLUMN_GROUP);
      // A row without a group id is skipped but does not close the current group: group ids A, "",
      // A still give one group of two rows.
      if (groupId == null || groupId.length() == 0) {
        logger.logWarning("Empty group id, skipping record");
        continue;
      }
      if (lastGroupId != null && lastGroupId.equals(groupId)) {
          // With maxCount 3 and five rows in group A, only the first three reach the issue; the
          // other two are ignored without a warning.
          if (rows.size() < maxCount) {
            rows.add(dataRow);
          }
      } else {
        // A new group id closes the previous group. Ids A, A, B, A give one issue for the first
        // two rows, while B and the trailing A are singletons and are skipped.
        maybeEmitIssue(rows, creator);
        lastGroupId = groupId;
        rows.clear();
        rows.add(dataRow);
      }
    }

    // The last group has no following row to close it, so it is flushed here.
    maybeEmitIssue(rows, creator);
  }

  private void maybeEmitIssue(List<IDataRow> rows, IIssueDataCreator creator) {
    if (rows.isEmpty()) {
      return ;
    }
    IDataRow firstRecord = rows.get(0);
    // A lone row has nothing to be matched against, so no issue is created for it.
    if (rows.size() == 1) {
      logger.logWarning("Singleton record {0} skipped", firstRecord.getValue("issue_instance_id"));
      return ;
    }

    IIssueData d = creator.newIssueData(firstRecord, issueType);
    d.setProblem("Manual selection");
    d.setNumRecords(rows.size());

    // subList is a view over rows; it is only read here, before createIssues clears the list.
    List<IDataRow> candidates = rows.subList(1, rows.size());

    IAttributeNode node = d.createAttribute("candidates");
    for (IDataRow dataRow : candidates) {
      dumpRecord(dataRow, node.createListItem());
    }

    node = d.createAttribute("record");
    dumpRecord(firstRecord, node);

    node = d.createAttribute("selection");
    // -1 means no candidate is chosen yet; MatchingChoiceOperationManager.isFixed treats any other
    // selection as fixed.
    node.setValue("-1");

    node = d.createAttribute("resolution");
    // One resolution entry per candidate, in candidate order, so resolution index i belongs to
    // candidate index i; the operation manager asserts that the two lengths match.
    for (int i = 0; i < candidates.size(); ++i) {
      node.createListItem().setValue("0");
    }

  }

  private void dumpRecord(IDataRow dataRow, IAttributeNode node) {
    // system and id together identify a record; isSame builds its lookup key from these two nodes.
    node.createAttribute("system").setValue(dataRow.getValue("issue_system"));
    node.createAttribute("id").setValue(dataRow.getValue("issue_instance_id"));

    for (AttributeMd att : issueType.getAttributes()) {
      node.createAttribute(att.getName()).setValue(dataRow.getValue(att.getName()));
    }
  }

  @Override
  public Set<String> getUsedColumns() {
    // Columns the importer must supply: every issue type attribute, every defined custom attribute
    // and the group column.
    Set<String> ret = new HashSet<String>();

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
    // Candidate order is ignored: stored and new candidates are paired by system and id and then
    // compared in depth, while selection and resolution are not compared at all.
    List<IAttributeNode> issueRecords = issue.getAttribute("candidates").getList();
    List<IAttributeNode> dataRecords = data.getAttribute("candidates").getList();

    if (issueRecords.size() != dataRecords.size()) {
      return false;
    }
    // build map from object attributes
    Map<String, IAttributeNode> dataNodesById = new HashMap<String, IAttributeNode>();
    for (IAttributeNode node : dataRecords) {
      Map<String, IAttributeNode> atts = node.getAttributes();

      // get the unique id
      String key = atts.get("system") + "\0" + atts.get("id");
      IAttributeNode old = dataNodesById.put(key, node);
      AssertUtil.assertNull(old, "Can't happen: duplicate records in the input");
    }

    // now try to find matching instances for issue records
    for (IAttributeNode oldRecord : issueRecords) {
      Map<String, IAttributeNode> atts = oldRecord.getAttributes();
      // The NUL separator keeps the system part and the id part from running together in the key.
      String key = atts.get("system") + "\0" + atts.get("id");
      IAttributeNode newData = dataNodesById.get(key);
      if (newData == null) {
        return false;
      }

      // match the found data to the old issue data
      if (!oldRecord.deepEquals(newData)) {
        return false;
      }
    }

    // check the main record
    if (!issue.getAttribute("record").deepEquals(data.getAttribute("record"))) {
      return false;
    }

    return true;
  }

  @Override
  public void merge(IIssue issue, IIssueData data) {
    // All four attributes, selection and resolution included, are replaced by the new data, so a
    // stored choice is reset to the defaults written at creation; any attribute the issue lacks is
    // created first.
    for (String name : new String[] {"candidates", "selection", "record", "resolution"}) {
      IAttributeNode dataAtt = data.getAttribute(name);
      IAttributeNode issueAtt = issue.getAttribute(name);

      if (issueAtt == null) {
        issueAtt = issue.createAttribute(name);
      }

      issueAtt.deepCopyFrom(dataAtt);
    }
  }
}
