/*
 * Mutable holder for one workflow definition: its id, ordered steps, transitions and
 * per-permission security constraints, consumed by WfWorkflowImpl.
 */
package com.garnolor.epp.internal.workflow.beans;

import com.garnolor.epp.internal.core.md.beans.PermissionConstraintsBean;

public class WorkflowBean {
  private String id;
  private StepBean[] steps = new StepBean[0];
  private TransitionBean[] transitions = new TransitionBean[0];
  private PermissionConstraintsBean[] securityConstraints;

  public StepBean[] getSteps() {
    return steps;
  }
  
  public void setSteps(StepBean[] s) {
    // Null becomes an empty array, so getSteps never returns null; WfWorkflowImpl still requires
    // at least one step.
    if (s == null) s = new StepBean[0];
    this.steps = s;
  }

  public TransitionBean[] getTransitions() {
    return transitions;
  }
  public void setTransitions(TransitionBean[] t) {
    if (t == null) t = new TransitionBean[0];
    this.transitions = t;
  }

  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  
  public PermissionConstraintsBean[] getSecurityConstraints() {
    // Unlike steps and transitions, this array is defaulted when read rather than when set.
    if (securityConstraints == null) return new PermissionConstraintsBean[0];
    return securityConstraints;
  }
  public void setSecurityConstraints(PermissionConstraintsBean[] sc) {
    this.securityConstraints = sc;
  }
}
