/*
 * Builds multi-record inconsistency issues from import rows grouped by issue_matching_group_id and
 * keeps re-imported issues aligned with stored ones. createIssues gathers consecutive rows with
 * one group id, and maybeEmitIssue turns each group of two or more into issue data: every row
 * under "records", the first row again as the proposed "result", a per-attribute "consistent" flag
 * and a "0" selection per attribute. dumpRecord stores each attribute's raw value plus a "std"
 * child, chosen by the attribute's comparison method. isSame and merge then reconcile new data
 * with an existing issue.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.ComparableAttributeMd;
import com.garnolor.epp.core.md.ComparisonMethod;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.core.md.importer.IIssueDataCreator;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.md.issues.MultiRecordInconsistencyIssueType;
import com.garnolor.epp.core.operations.ITaskLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IIssueCreationManager} for the multi-record inconsistency issue type. To be able to use this manager, you must provide
 * columns containing <code>issue_matching_group_id</code> for grouping duplicate records, <code>issue_instance_id</code> and
 * <code>issue_system</code> for record identification and also all attributes defined in the issue type.
 */
public class MultiRecordInconsistencyIssueManager implements IIssueCreationManager {

  private static final String COLUMN_GROUP = "issue_matching_group_id";

  /**
   * Space-separated names of attributes that a row reports as inconsistent; read only when the
   * issue type tracks consistency itself.
   */
  private static final String COLUMN_INC_ATTS = "issue_inconsistent_attributes";

  private final ITaskLogger logger;

  private final MultiRecordInconsistencyIssueType issueType;

  /**
   * Maximum rows kept per group; further rows of the same group are dropped.
   */
  private final int maxCount;

  /**
   * Create MultiRecordInconsistencyIssueManager manager instance
   * @param issueType type of issue for which the manager is intended.
   * @param logger logger to record warnings though
   */
  public MultiRecordInconsistencyIssueManager(MultiRecordInconsistencyIssueType issueType, ITaskLogger logger) {
    this.logger = logger;
    this.issueType = issueType;
    this.maxCount = issueType.getMaxRecords();
  }

  @Override
  public void createIssues(IIssueDataInput input, IIssueDataCreator creator) {
    String lastGroupId = null;
    List<IDataRow> rows = new ArrayList<>();

    for (IDataRow dataRow : input) {
      String groupId = dataRow.getValue(COLUMN_GROUP);
      // Empty-group rows are skipped without closing the current group, so the next row with the
      // same id still joins it.
      if (groupId == null || groupId.length() == 0) {
        logger.logWarning("Empty group id, skipping record");
        continue;
      }

      // Grouping depends on input order: ids A, B, A form two separate A groups, and the
      // single-row groups are skipped.
      if (lastGroupId != null && lastGroupId.equals(groupId)) {
          if (rows.size() < maxCount) {
            rows.add(dataRow);
          }
      } else {
        maybeEmitIssue(rows, creator);
        lastGroupId = groupId;
        rows.clear();
        rows.add(dataRow);
      }
    }

    // Flushes the final group, which no later row closes.
    maybeEmitIssue(rows, creator);
  }

  private void maybeEmitIssue(List<IDataRow> rows, IIssueDataCreator creator) {
    if (rows.isEmpty()) {
      return ;
    }
    IDataRow firstRecord = rows.get(0);
    // A group of one record has nothing to be inconsistent with and yields no issue.
    if (rows.size() == 1) {
      logger.logWarning("Singleton record {0} skipped", firstRecord.getValue("issue_instance_id"));
      return ;
    }

    IIssueData d = creator.newIssueData(firstRecord, issueType);
    d.setProblem(issueType.getTitle());

    d.setNumRecords(rows.size());

    IAttributeNode node = d.createAttribute("records");
    // Unlike the matching-choice manager, the first row is kept in records too, so records holds
    // every kept row of the group.
    for (IDataRow dataRow : rows) {
      dumpRecord(dataRow, node.createListItem());
    }

    node = d.createAttribute("result");
    // The result starts as a copy of the first record, and updateIssue in the operation manager
    // later overwrites it attribute by attribute.
    dumpRecord(firstRecord, node);

    node = d.createAttribute("consistent");
    dumpConsistency(rows, node);

    node = d.createAttribute("selection");
    for (AttributeMd att : issueType.getAttributes()) {
      node.createAttribute(att.getName()).setValue("0");
    }
  }

  private void dumpConsistency(List<IDataRow> rows, IAttributeNode node) {
    Set<String> incAtts = new HashSet<String>();
    // With custom tracking, the inconsistent set is the union over all rows: rows reporting "name"
    // and "city phone" mark all three attributes as inconsistent.
    if (issueType.isCustomConsistencyTracking()) {

      for (IDataRow dataRow : rows) {
        resolveConsistency(dataRow, incAtts);
      }

    } else {
      // assume everything is inconsistent
      for (AttributeMd att : issueType.getAttributes()) {
        incAtts.add(att.getName());
      }

    }

    for (AttributeMd att : issueType.getAttributes()) {
      String name = att.getName();
      // An attribute is flagged "true" only when no row named it; without custom tracking every
      // attribute gets "false".
      String val = Boolean.toString(!incAtts.contains(name));
      node.createAttribute(name).setValue(val);
    }

  }

  private void resolveConsistency(IDataRow dataRow, Set<String> incAtts) {
    String inc = dataRow.getValue(COLUMN_INC_ATTS);
    if (inc != null) {
      // The regex splits on runs of spaces, so "name  city" yields name and city; a null column
      // adds nothing.
      incAtts.addAll(Arrays.asList(inc.split(" +")));
    }
  }

  private void dumpRecord(IDataRow dataRow, IAttributeNode node) {

    node.createAttribute("system").setValue(dataRow.getValue("issue_system"));
    node.createAttribute("id").setValue(dataRow.getValue("issue_instance_id"));

    for (ComparableAttributeMd attMd : issueType.getAttributes()) {
      String name = attMd.getName();
      IAttributeNode attrNode = node.createAttribute(name);

      String val = dataRow.getValue(name);
      attrNode.setValue(val);

      IAttributeNode stdNode = attrNode.createAttribute("std");

      // std holds the value compared between records: lowercased for CASE_INSENSITIVE (null stays
      // null), read from a separate std column for CUSTOM, and the raw value otherwise.
      switch (attMd.getComparisonMethod()) {
        case CASE_INSENSITIVE:
          if (val != null) {
            stdNode.setValue(val.toLowerCase());
          } else {
            stdNode.setValue(null);
          }
          break;
        case CUSTOM:
          stdNode.setValue(dataRow.getValue(getStdColumnName(name)));
          break;
        default:
          stdNode.setValue(val);
      }
    }
  }

  private String getStdColumnName(String name) {
    // src_name maps to std_name, and a name without the prefix such as name also maps to std_name;
    // substring(4) drops the four characters of src_.
    if (name.startsWith("src_")) {
      return "std_" + name.substring(4);
    }

    return "std_" + name;
  }

  @Override
  public Set<String> getUsedColumns() {
    Set<String> ret = new HashSet<String>();

    for (ComparableAttributeMd att : issueType.getAttributes()) {
      ret.add(att.getName());
      // Only CUSTOM attributes need the extra std column that dumpRecord reads.
      if (att.getComparisonMethod() == ComparisonMethod.CUSTOM) {
        ret.add(getStdColumnName(att.getName()));
      }
    }

    for (CustomAttributeMd att : issueType.getDefinedCustomAttributes()) {
      ret.add(att.getName());
    }

    ret.add(COLUMN_GROUP);

    // The inconsistency column is requested only when dumpConsistency will read it.
    if (issueType.isCustomConsistencyTracking()) {
      ret.add(COLUMN_INC_ATTS);
    }

    return ret;
  }

  @Override
  public boolean isSame(IIssue issue, IIssueData data) {
    // consistency may change over time but
    // is not taken into account

    List<IAttributeNode> issueRecords = issue.getAttribute("records").getList();
    List<IAttributeNode> dataRecords = data.getAttribute("records").getList();

    // Records are paired by system and id regardless of order and compared in depth, std children
    // included; result, selection and consistent are not compared, so edits to them do not make
    // re-imported data count as a different issue.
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

    return true;
  }

  @Override
  public void merge(IIssue issue, IIssueData data) {
    // All four attributes are overwritten with the new data, creating any the stored issue lacks,
    // so earlier selections and result edits are replaced by the defaults written at creation.
    for (String name : new String[] {"records", "selection", "result", "consistent"}) {
      IAttributeNode dataAtt = data.getAttribute(name);
      IAttributeNode issueAtt = issue.getAttribute(name);

      if (issueAtt == null) {
        issueAtt = issue.createAttribute(name);
      }

      issueAtt.deepCopyFrom(dataAtt);
    }
  }
}
