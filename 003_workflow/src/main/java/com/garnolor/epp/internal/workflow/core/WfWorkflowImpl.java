/*
 * Builds one runtime workflow from its bean and answers step lookups and workflow-level permission
 * checks. Construction runs in three passes: steps are created and indexed by id, transitions are
 * built between already indexed steps and attached to their origin, then the workflow's security
 * conditions are initialised and stored. Steps keep a back-reference to this object and fall back
 * to its hasPermissionFor when they define no conditions for an operation.
 */
package com.garnolor.epp.internal.workflow.core;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;
import com.garnolor.epp.internal.core.md.beans.PermissionConstraintsBean;
import com.garnolor.epp.internal.workflow.beans.StepBean;
import com.garnolor.epp.internal.workflow.beans.TransitionBean;
import com.garnolor.epp.internal.workflow.beans.WorkflowBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WfWorkflowImpl implements IWfWorkflow {
  private Map<String, WfStepImpl> steps = new LinkedHashMap<String, WfStepImpl>();
  private WfStepImpl firstStep;
  private WfStepImpl lastStep;
  private String id;
  private final Map<String, IWfCondition[]> securityConditions = new HashMap<String, IWfCondition[]>();

  public WfWorkflowImpl(WorkflowBean bean, WfConfigImpl config) {
    // Steps are required; with at least one, firstStep and lastStep both end up set.
    AssertUtil.assertTrue((bean.getSteps().length > 0), "Workflow '" + bean.getId() + "' does not contain any steps.");

    this.id = bean.getId();
    for (StepBean stepBean : bean.getSteps()) {
      // Step ids must be unique within this workflow; first and last step follow the order of the
      // bean's array.
      AssertUtil.assertNull(this.steps.get(stepBean.getId()), "Duplicate step id '" + stepBean.getId() + "'");
      WfStepImpl step = new WfStepImpl(stepBean, this, config);
      this.steps.put(stepBean.getId(), step);
      lastStep = step;
      if (this.firstStep == null) this.firstStep = step;
    }

    // populate transitions from bean definitions
    for (TransitionBean trans : bean.getTransitions()) {
      // Both ends are looked up only among this workflow's steps, so each must be a step defined
      // in this same workflow.
      WfStepImpl origin = steps.get(trans.getOriginId());
      WfStepImpl target = steps.get(trans.getTargetId());

      AssertUtil.assertNotNull(origin, "Step '" + trans.getOriginId() + "' not found");
      AssertUtil.assertNotNull(target, "Step '" + trans.getTargetId() + "' not found");

      WfTransitionImpl transition = new WfTransitionImpl(trans, origin, target);
      origin.addTransition(transition);
    }

    for (PermissionConstraintsBean constraint : bean.getSecurityConstraints()) {
      for (IWfCondition cond : constraint.getConditions()) {
        cond.init();
      }
      this.securityConditions.put(constraint.getPermission(), constraint.getConditions());
    }
  }

  public IWfStep getStep(String id) {
    return this.steps.get(id);
  }

  public IWfStep getFirstStep() {
    return firstStep;
  }

  public IWfStep getLastStep() {
    return lastStep;
  }

  public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> params) {
    if (params == null) params = Collections.emptyMap();
    IWfCondition[] conds = this.securityConditions.get(operation);
    // An operation with no configured conditions is allowed; for example, if only "delete" has
    // conditions, a check for "edit" returns true here and for any step without its own "edit"
    // conditions.
    if (conds == null || conds.length == 0) return true;
    for (IWfCondition securityCondition : conds) {
      if (!securityCondition.evaluate(identity, params)) return false;
    }
    return true;
  }

  public String getId() {
    return id;
  }

  public Collection<IWfStep> getAllSteps() {
    // Copy in definition order, so callers cannot alter the step map.
    List<IWfStep> out = new ArrayList<IWfStep>();
    for (WfStepImpl step : steps.values()) {
      out.add(step);
    }
    return out;
  }

  public Collection<IWfCondition> getSecurityConstraints() {
    List<IWfCondition> list = new ArrayList<IWfCondition>();
    for (IWfCondition[] ary : this.securityConditions.values()) {
      list.addAll(Arrays.asList(ary));
    }
    return list;
  }

}
