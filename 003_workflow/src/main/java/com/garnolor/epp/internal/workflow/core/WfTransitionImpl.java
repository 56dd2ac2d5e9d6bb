/*
 * Runtime transition between two steps, carrying conditions that gate execution, validators that
 * report precondition failures, and post-actions run after it is taken. All three arrays come from
 * the bean, which returns empty arrays when unset, and each element is initialised once in the
 * constructor.
 */
package com.garnolor.epp.internal.workflow.core;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfPostAction;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.core.workflow.IWfValidator;
import com.garnolor.epp.internal.workflow.beans.TransitionBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WfTransitionImpl implements IWfTransition {
  private final String id;
  private final String label;
  private final IWfStep origin;
  private final IWfStep target;
  private final IWfCondition[] conditions;
  private final IWfValidator[] validators;
  private final IWfPostAction[] postActions;

  public WfTransitionImpl(TransitionBean bean, WfStepImpl origin, WfStepImpl target) {
    this.id = bean.getId();
    this.label = bean.getLabel();
    this.origin = origin;
    this.target = target;

    this.conditions = bean.getConditions();
    for (IWfCondition cond : this.conditions) {
      cond.init();
    }
    this.validators = bean.getValidators();
    for (IWfValidator valid : this.validators) {
      valid.init();
    }

    this.postActions = bean.getPostActions();
    for (IWfPostAction pa : this.postActions) {
      pa.init();
    }
  }

  @Override
  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public IWfStep getOrigin() {
    return origin;
  }

  public IWfStep getTarget() {
    return target;
  }

  public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> params) {
    if (params == null) params = Collections.emptyMap();
    // Only the "execute" operation can be granted; any other returns false, and with no conditions
    // execution is granted.
    if (!"execute".equals(operation)) return false;
    for (IWfCondition securityCondition : conditions) {
      if (!securityCondition.evaluate(identity, params)) return false;
    }
    return true;
  }

  public List<String> validatePreconditions(IIdentity userIdentity, Map<String, Object> params) {
    // Messages from every validator are gathered rather than stopping at the first; a null result
    // counts as no messages, so an empty list means all preconditions pass.
    List<String> ret = new ArrayList<String>();
    for (IWfValidator valid : validators) {
      List<String> l = valid.validate(userIdentity, params);
      if (l != null) {
        ret.addAll(l);
      }
    }
    return ret;
  }

  public void executePostActions(IIdentity userIdentity, Map<String, Object> params) {
    // The caller's map is changed and must be non-null and mutable; the id and label are written
    // before any action runs, so every action can read them.
    params.put("transitionId", this.id);
    params.put("transitionLabel", this.label);
    for (IWfPostAction pa : this.postActions) {
      pa.execute(userIdentity, params);
    }
  }

}
