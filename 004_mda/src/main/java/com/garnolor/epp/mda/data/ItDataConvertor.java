/*
 * Maps incoming issue transfer objects onto IIssue instances. updateIssue applies a partial edit.
 * createNewIssue first checks the required fields, then asks the data provider for a new issue and
 * fills in severity, label, problem, score, record count, instance id, and the description_text
 * and action custom attributes. Both paths share the severity mapping and the description helper.
 * Nothing is saved here, so callers must save and commit afterwards.
 */
package com.garnolor.epp.mda.data;

import com.garnolor.epp.core.data.CustomAttribute;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.mda.parsers.ItActionParser;
import com.garnolor.epp.mda.parsers.ItInstanceIdParser;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.mda.it.shared.MdaItException;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;
import com.garnolor.mda.it.shared.to.in.ItIssueInstanceIdTO;
import com.garnolor.mda.it.shared.to.in.ItOpenActionTO;
import com.garnolor.mda.it.shared.to.in.ItSeverityTO;

import java.util.Map;

public class ItDataConvertor {

  /**
   * Only non-null fields of the edit are applied, so a null field leaves the issue's current value
   * unchanged; for example, an edit carrying only a label changes just the label.
   */
  public static void updateIssue(IIssue issue, ItIssueEditTO edit) {
    String label = edit.getLabel();
    if (label != null) {
      issue.setLabel(label);
    }

    String problem = edit.getProblem();
    if (problem != null) {
      issue.setProblem(problem);
    }

    ItSeverityTO severity = edit.getSeverity();
    if (severity != null) {
      issue.setSeverity(findSeverity(severity));
    }

    String description_text = edit.getDescription_text();
    if (description_text != null) {
      setDescriptionText(description_text, issue);
    }
  }

  public static IIssue createNewIssue(ItIssueCreateTO create, IDataProvider dataProvider, IIssueType type, User assignee, User author, String entity) {
    ItIssueEditTO edit = create.getEdit();
    ItOpenActionTO actionTO = create.getAction();
    // Required fields are checked in this order, and the first missing one aborts with a message
    // naming it, before the data provider is touched.
    checkNotNull(actionTO, "action");

    String description_text = edit.getDescription_text();
    checkNotNull(description_text, "description_text");
    checkNotNull(entity, "entity");

    ItIssueInstanceIdTO instanceId = create.getInstanceId();
    checkNotNull(instanceId, "instanceId");

    String label = edit.getLabel();
    checkNotNull(label, "label");

    String problem = edit.getProblem();
    checkNotNull(problem, "problem");

    ItSeverityTO severityTO = edit.getSeverity();
    checkNotNull(severityTO, "severity");

    String system = create.getSystem();
    checkNotNull(system, "system");

    IIssue createIssue;
    // Any exception from the provider call, or from reading the two usernames, is rethrown as
    // MdaItException.
    try {
      createIssue = dataProvider.createIssue(type, system, entity, assignee.getUsername(), author.getUsername());
    } catch (Exception e) {
      throw new MdaItException("Cannot create new issue. ", e);
    }

    try {
      createIssue.setAssignee(assignee.getUsername());
    } catch (Exception e) {
      throw new MdaItException("Cannot create new issue. Bad assignee: " + assignee, e);
    }
    IssueSeverity severity = findSeverity(severityTO);

    createIssue.setSeverity(severity);
    createIssue.setLabel(label);
    createIssue.setProblem(problem);
    createIssue.setScore(-1);
    createIssue.setNumRecords(-1);

    createIssue.setInstanceId(ItInstanceIdParser.parse(instanceId));
    setDescriptionText(description_text, createIssue);
    setAction(actionTO, createIssue);
    return createIssue;
  }

  /**
   * Creates the action custom attribute if the issue lacks it, then stores the parsed action text
   * in it.
   */
  private static void setAction(ItOpenActionTO actionTO, IIssue createIssue) {
    Map<String, CustomAttribute> customAttributeMap = createIssue.getCustomAttributeMap();
    if (!customAttributeMap.containsKey("action")) {
      createIssue.createAttribute("action");
    }
    createIssue.setCustomAttributeValue("action", ItActionParser.parse(actionTO));
  }

  /**
   * For example, when name is "label" and the value is null, this throws "Cannot create issue -
   * miss label attribute.".
   */
  private static void checkNotNull(Object atribute, String name) {
    if (atribute == null) {
      throw new MdaItException("Cannot create issue - miss " + name + " attribute.");
    }
  }

  private static void setDescriptionText(String description_text, IIssue createIssue) {
    Map<String, CustomAttribute> customAttributeMap = createIssue.getCustomAttributeMap();
    if (!customAttributeMap.containsKey("description_text")) {
      createIssue.createAttribute("description_text");
    }
    createIssue.setCustomAttributeValue("description_text", description_text);
  }

  /**
   * Only HIGH and MEDIUM map to their counterparts; every other constant falls through to LOW.
   */
  private static IssueSeverity findSeverity(ItSeverityTO severityTO) {
    IssueSeverity severity;
    switch (severityTO) {
    case HIGH:
      severity = IssueSeverity.HIGH;
      break;
    case MEDIUM:
      severity = IssueSeverity.MEDIUM;
      break;
    default:
      severity = IssueSeverity.LOW;
      break;
    }
    return severity;
  }
}
