/*
 * Runtime step of one workflow, tied to a status and holding its outgoing transitions and
 * per-permission security conditions. The constructor resolves the status through the config,
 * initialises the step's conditions and registers the step with its status; WfWorkflowImpl then
 * adds transitions once all steps exist. Permission checks use the step's own conditions for an
 * operation and fall back to the workflow's when it has none.
 */
package com.garnolor.epp.internal.workflow.core;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.internal.core.md.beans.PermissionConstraintsBean;
import com.garnolor.epp.internal.workflow.beans.StepBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WfStepImpl implements IWfStep {
  private final String id;
  private final WfStatusImpl status;
  private final Map<String, IWfTransition> transitions = new LinkedHashMap<String, IWfTransition>();
  /**
   * Keyed by permission name; a later constraint for the same permission replaces the earlier
   * entry.
   */
  private final Map<String, IWfCondition[]> securityConditions = new HashMap<String, IWfCondition[]>();
  private final WfWorkflowImpl workflow;

  public WfStepImpl(StepBean bean, WfWorkflowImpl workflow, WfConfigImpl config) {
    this.workflow = workflow;
    this.id = bean.getId();
    status = config.getStatusById(bean.getStatusId());
    if (status == null) { throw new IllegalStateException("Status '" + bean.getStatusId() + "' not found"); }

    for (PermissionConstraintsBean constraint : bean.getSecurityConstraints()) {
      for (IWfCondition cond : constraint.getConditions()) {
        cond.init();
      }
      this.securityConditions.put(constraint.getPermission(), constraint.getConditions());
    }
    // Done last so the status only sees a step whose id, status and conditions are already set.
    status.addStep(this);

  }

  public String getId() {
    return id;
  }

  public IWfStatus getStatus() {
    return status;
  }

  public IWfTransition getTransitionById(String id) {
    return transitions.get(id);
  }

  public List<IWfTransition> getTransitions() {
    return new ArrayList<IWfTransition>(transitions.values());
  }

  public void addTransition(IWfTransition trans) {
    // Requires the transition's origin to be this very instance, and transition ids to be unique
    // within this step.
    AssertUtil.assertTrue(trans.getOrigin() == this, "Transition '" + trans.getId() + "' does not start in " + id);
    AssertUtil.assertNull(transitions.get(trans.getId()), "Duplicate transition '" + trans.getId() + "'");
    transitions.put(trans.getId(), trans);
  }

  @Override
  public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> params) {
    if (params == null) params = Collections.emptyMap();
    IWfCondition[] conds = this.securityConditions.get(operation);// nejprve podminky podmodulu
    if (conds == null || conds.length == 0) {// nejsou, ber podminky modulu
      return workflow.hasPermissionFor(operation, identity, params);
    }

    // All conditions must pass: with two conditions where the second evaluates false, the result
    // is false and the workflow is not consulted.
    for (IWfCondition securityCondition : conds) {
      if (!securityCondition.evaluate(identity, params)) return false;
    }
    return true;
  }

  public Collection<IWfCondition> getSecurityConstraints() {
    List<IWfCondition> list = new ArrayList<IWfCondition>();
    // HashMap iteration order, so the flattened list has no defined permission order.
    for (IWfCondition[] ary : this.securityConditions.values()) {
      list.addAll(Arrays.asList(ary));
    }
    return list;
  }

}
