package com.garnolor.epp.core.workflow;

import com.garnolor.epp.core.common.ISecuredObject;

/**
 * Status of a workflow. Has a unique <code>id</code> and a descriptive <code>label</code>.
 *
 */
public interface IWfStatus extends ISecuredObject {

  /**
   * @return The ID of the status.
   */
  public String getId();

  /**
   * @return The label of the status
   */
  public String getLabel();

}
