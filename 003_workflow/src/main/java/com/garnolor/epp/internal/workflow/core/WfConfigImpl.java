/*
 * Builds the runtime workflow model from a WorkflowConfigBean and serves lookups of statuses and
 * workflows by id. The constructor fills the status map first, then creates each WfWorkflowImpl
 * with this object, whose steps resolve their statuses through getStatusById; statuses registered
 * here therefore collect steps from every workflow. Both maps keep configuration order, and the
 * list getters return copies.
 */
package com.garnolor.epp.internal.workflow.core;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.workflow.IWfConfig;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfWorkflow;
import com.garnolor.epp.internal.workflow.beans.StatusBean;
import com.garnolor.epp.internal.workflow.beans.WorkflowBean;
import com.garnolor.epp.internal.workflow.beans.WorkflowConfigBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WfConfigImpl implements IWfConfig {
  private Map<String, WfStatusImpl> statuses = new LinkedHashMap<String, WfStatusImpl>();
  private Map<String, IWfWorkflow> workflows = new LinkedHashMap<String, IWfWorkflow>();

  public WfConfigImpl(WorkflowConfigBean cfg) {
    // Must run before initWorkflows: step construction looks up statuses in this map and throws
    // IllegalStateException when one is absent.
    initStatuses(cfg);
    initWorkflows(cfg);
  }

  private void initWorkflows(WorkflowConfigBean cfg) {
    for (WorkflowBean bean : cfg.getWorkflows()) {
      AssertUtil.assertNotNull(bean.getId(), "Id is missing on a workflow");
      AssertUtil.assertNull(workflows.get(bean.getId()), "Duplicate workflow id '" + bean.getId() + "'");
      workflows.put(bean.getId(), new WfWorkflowImpl(bean, this));
    }

  }

  private void initStatuses(WorkflowConfigBean cfg) {
    for (StatusBean statusBean : cfg.getStatuses()) {
      AssertUtil.assertNotNull(statusBean.getId(), "Id is missing on a status");
      AssertUtil.assertNotNull(statusBean.getLabel(), "Label is missing on status " + statusBean.getId());
      WfStatusImpl status = new WfStatusImpl(statusBean);
      // put returns the previous entry, so a second status with the same id is caught here and
      // aborts construction.
      Object old = statuses.put(statusBean.getId(), status);
      if (old != null) throw new IllegalStateException("duplicate status '" + statusBean.getId() + "'");
    }
  }

  public List<IWfStatus> getAllStatuses() {
    return new ArrayList<IWfStatus>(statuses.values());
  }

  @Override
  public WfStatusImpl getStatusById(String id) {
    return statuses.get(id);
  }

  public List<IWfWorkflow> getAllWorkflows() {
    return new ArrayList<IWfWorkflow>(workflows.values());
  }

  public IWfWorkflow getWorkflowById(String id) {
    return workflows.get(id);
  }

}
