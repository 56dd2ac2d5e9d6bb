/*
 * Runtime status holding its id, label and the steps that use it; WfStepImpl registers itself
 * through addStep.
 */
package com.garnolor.epp.internal.workflow.core;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.internal.workflow.beans.StatusBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WfStatusImpl implements IWfStatus {
  private final String id;
  private final String label;
  /**
   * Filled during workflow construction, possibly by steps of several workflows that share this
   * status.
   */
  private final List<IWfStep> steps = new ArrayList<IWfStep>();

  public WfStatusImpl(StatusBean statusBean) {
    this.id = statusBean.getId();
    this.label = statusBean.getLabel();
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Grants when any registered step grants, checking steps in registration order; with no steps it
   * returns false.
   */
  public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> params) {
    for (IWfStep step : steps) {
      if (step.hasPermissionFor(operation, identity, params)) return true;
    }
    return false;
  }

  public void addStep(IWfStep step) {
    this.steps.add(step);
  }
}
