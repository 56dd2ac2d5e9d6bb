/*
 * Turns issue service calls into audit events. Each method fills a fresh AtcAttributes map under
 * fixed keys, wraps it in an MdaIssueActionEvent with a session description naming the
 * constructor's user and an operation code, and fires it on the event bus. Plain updates, assignee
 * changes and workflow step changes all report ISSUE_UPDATE, so only their attributes tell them
 * apart. The methods share no state besides the bus and the user, so they can be called in any
 * order.
 */
package com.garnolor.epp.mda.audit;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mdm.shared.AtcAttributes;
import com.garnolor.mdm.shared.to.IdTO;
import com.garnolor.mdm.shared.to.UserTO;

public class MdaItAuditLog {
  /**
   * Attribute keys written into the event maps; anything consuming these events reads values under
   * these names.
   */
  private static String ACTION = "ACTION";
  private static String COMMENT = "COMMENT";
  private static String ID = "ID";
  private static String ENTITY = "ENTITY";
  private static String ASSIGNEE = "ASSIGNEE";
  private static String WF_NAME = "WORKFLOW NAME";

  /**
   * Bus and acting user are set at construction, and every event fired by this instance reports
   * this user.
   */
  IEventBus eventBus;
  String user;

  public MdaItAuditLog(IEventBus eventBus, String user) {
    this.eventBus = eventBus;
    this.user = user;
  }

  public void createIssueAudit(ItIssueCreateTO createParameters, String action, String comment) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ACTION, action);
    attributes.add(COMMENT, comment);
    // Here ID comes from the instance id nested in the create parameters, while the other methods
    // take it from an IdTO.
    attributes.add(ID, String.valueOf(createParameters.getInstanceId().getInstanceId()));
    attributes.add(ENTITY, createParameters.getEntity().toString());
    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_CREATE", "")));
  }

  public void updateIssue(IdTO id, String action, String comment) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ID, String.valueOf(id));
    attributes.add(ACTION, action);
    attributes.add(COMMENT, comment);

    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_UPDATE", "")));
  }

  public void deleteIssue(IdTO id) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ID, String.valueOf(id));

    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_DELETE", "")));
  }

  public void addComment(IdTO id, String comment, String action) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ID, String.valueOf(id));
    attributes.add(COMMENT, comment);
    attributes.add(ACTION, action);

    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_COMMENT", "")));
  }

  /**
   * Fires an ISSUE_READ event, so reads are audited as well, despite the getter-like name.
   */
  public void getIssueById(IdTO id) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ID, String.valueOf(id));

    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_READ", "")));
  }

  public void changeIssueAssignee(IdTO id, UserTO assignee, String comment, String action) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ID, String.valueOf(id));
    attributes.add(COMMENT, comment);
    attributes.add(ACTION, action);
    // Records only the new assignee's username; a null assignee fails here, before any event is
    // fired.
    attributes.add(ASSIGNEE, assignee.getUsername());

    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_UPDATE", "")));
  }

  public void changeWfStep(IdTO id, ItWfTransitionTO transition, String comment, String action) {
    AtcAttributes attributes = new AtcAttributes();
    attributes.add(ID, String.valueOf(id));
    attributes.add(COMMENT, comment);
    attributes.add(ACTION, action);
    attributes.add(WF_NAME, transition.getLabel());

    eventBus.fireEvent(new MdaIssueActionEvent(attributes, new MdaIssueSessionDescription(user, "ISSUE_UPDATE", "")));
  }
}
