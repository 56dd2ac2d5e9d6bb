package com.garnolor.epp.core.workflow;

import java.util.List;

/**
 * Represents the result of a workflow configuration process. Contains:
 * <ul>
 * <li>Statuses</li>
 * <li>Workflows</li>
 * </ul>
 *
 */
public interface IWfConfig {

  /**
   * @return All statuses available in this configuration, in the order as specified in the configuration.
   */
  public List<IWfStatus> getAllStatuses();

  /**
   * @param id The ID of the requested status.
   * @return The status with the given ID or <code>null</code> if such status does not exist in this configuration.
   */
  public IWfStatus getStatusById(String id);

  /**
   * @return All workflows available in this configuration, in the order as specified in the configuration.
   */
  public List<IWfWorkflow> getAllWorkflows();

  /**
   * @param id The ID of the requested workflow.
   * @return The workflow with the given ID or <code>null</code> if such workflow does not exist in this configuration.
   */
  public IWfWorkflow getWorkflowById(String id);

}
