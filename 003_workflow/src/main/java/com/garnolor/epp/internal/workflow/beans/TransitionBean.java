/*
 * Mutable holder for one transition as read from configuration: its id, label, origin and target
 * step ids, and the condition, validator and post-action objects that WfWorkflowImpl and
 * WfTransitionImpl later resolve and initialise.
 */
package com.garnolor.epp.internal.workflow.beans;

import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfPostAction;
import com.garnolor.epp.core.workflow.IWfValidator;

public class TransitionBean {
  private String id;
  private String label;
  /**
   * Ids of steps in the same workflow; WfWorkflowImpl looks both up and requires each to exist.
   */
  private String originId, targetId;
  private IWfCondition[] conditions;
  private IWfValidator[] validators;
  private IWfPostAction[] postActions;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getOriginId() {
    return originId;
  }

  public void setOriginId(String originId) {
    this.originId = originId;
  }

  public String getTargetId() {
    return targetId;
  }

  public void setTargetId(String targetId) {
    this.targetId = targetId;
  }

  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  
  public IWfCondition[] getConditions() {
    // An unset array reads as a fresh empty one, so callers can loop without a null check; once
    // set, the stored array itself is returned.
    if (conditions == null) return new IWfCondition[0];
    return conditions;
  }
  
  public void setConditions(IWfCondition[] cond) {
    this.conditions = cond;
  }
  
  public IWfValidator[] getValidators() {
    if (validators == null) return new IWfValidator[0];
    return validators;
  }
  
  public void setValidators(IWfValidator[] val) {
    this.validators = val;
  }
  
  public IWfPostAction[] getPostActions() {
    if (postActions == null) return new IWfPostAction[0];
    return postActions;
  }
  
  public void setPostActions(IWfPostAction[] val) {
    this.postActions = val;
  }
}
