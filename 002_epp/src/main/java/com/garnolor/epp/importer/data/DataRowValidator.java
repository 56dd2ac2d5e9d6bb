/*
 * Checks an imported row for the issue fields. It appends a skip message for the first problem
 * found and stops there, and callers treat a non-empty list as a rejected row. validateToClose
 * requires only a non-blank system, entity and instance id. validate requires those plus a
 * non-blank severity that names an IssueSeverity constant in any letter case, and a score that
 * parses as an int.
 */
package com.garnolor.epp.importer.data;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.md.importer.IDataRow;

import java.util.List;

public class DataRowValidator {
  /**
   * JdbcDataInput requires every one of these exact names to appear in its column mapping.
   */
  public static String[] REQUIRED_COLUMNS = {
      "issue_system","issue_entity","issue_instance_id",
      "issue_severity","issue_score"};

  public static void validate(IDataRow row, int lineNum, List<String> messages) {
    if (!validateToClose(row, lineNum, messages)) {
      return;
    }

    String value = StringUtil.trimToNull(row.getValue("issue_severity"));
    if (value == null) {
      messages.add("Line #" + lineNum + " does not contain severity, skipping");
      return;
    }

    value = StringUtil.trimToNull(row.getValue("issue_score"));
    if (value == null) {
      messages.add("Line #" + lineNum + " does not contain score, skipping");
      return;
    }

    // The value is non-blank at this point, so toUpperCase cannot fail, and lower-case input such
    // as "high" is accepted.
    value = StringUtil.trimToNull(row.getValue("issue_severity"));
    try {
      IssueSeverity.valueOf(value.toUpperCase());
    } catch (Throwable t) {
      messages.add("Line #" + lineNum + " contains invalid severity '" + value + "', skipping");
      return;
    }
    // The score is parsed untrimmed, so " 5" fails here unless the row trims its values. CSV rows
    // do trim; JDBC rows do not.
    value = row.getValue("issue_score");
    try {
      Integer.parseInt(value);
    } catch (Throwable t) {
      messages.add("Line #" + lineNum + " contains invalid score '" + value + "', skipping");
      return;
    }
  }

  public static boolean validateToClose(IDataRow row, int lineNum, List<String> messages) {
    String value;
    value = StringUtil.trimToNull(row.getValue("issue_system"));
    if (value == null) {
      messages.add("Line #" + lineNum + " does not contain system, skipping");
      return false;
    }
    value = StringUtil.trimToNull(row.getValue("issue_entity"));
    if (value == null) {
      messages.add("Line #" + lineNum + " does not contain entity, skipping");
      return false;
    }
    value = StringUtil.trimToNull(row.getValue("issue_instance_id"));
    if (value == null) {
      messages.add("Line #" + lineNum + " does not contain instanceId, skipping");
      return false;
    }
    return true;
  }
}
