/*
 * Root holder of a workflow configuration, pairing the status list with the workflow list; both
 * arrays start empty and the setters turn null into an empty array, so neither getter returns
 * null.
 */
package com.garnolor.epp.internal.workflow.beans;

public class WorkflowConfigBean {
  private StatusBean[] statuses = new StatusBean[0];
  private WorkflowBean[] workflows = new WorkflowBean[0];

  public StatusBean[] getStatuses() {
    return statuses;
  }
  public void setStatuses(StatusBean[] statuses) {
    if (statuses == null) statuses = new StatusBean[0];
    this.statuses = statuses;
  }
  public WorkflowBean[] getWorkflows() {
    return workflows;
  }
  public void setWorkflows(WorkflowBean[] workflows) {
    if (workflows == null) workflows = new WorkflowBean[0];
    this.workflows = workflows;
  }
  
}
