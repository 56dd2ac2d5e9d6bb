package com.garnolor.epp.core.workflow;

import com.garnolor.epp.core.common.ISecuredObject;

import java.util.Collection;
import java.util.List;

/**
 * Single step in a workflow. Has a unique <code>id</code> and a status of type {@link IWfStatus}.
 *
 */
public interface IWfStep extends ISecuredObject {

  /**
   * <code>view</code> permission for {@link IWfStep}.
   */
  public static final String PERMISSION_VIEW = "view";

  /**
   * <code>edit</code> permission for {@link IWfStep}.
   */
  public static final String PERMISSION_EDIT = "edit";

  /**
   * <code>assign</code> permission for {@link IWfStep}.
   */
  public static final String PERMISSION_ASSIGN = "assign";

  /**
   * @return The ID of the step.
   */
  public String getId();

  /**
   * @return The status associated with this step.
   */
  public IWfStatus getStatus();

  /**
   * @return All transitions available from this step, in the order as specified in the configuration.
   */
  public List<IWfTransition> getTransitions();

  /**
   * @param id The ID of the requested transition.
   * @return The transition with the given ID or <code>null</code> if such transition is not available from this step.
   */
  public IWfTransition getTransitionById(String id);

  /**
   * @return All directly associated {@link IWfCondition}s which have to be met for a user to be able to execute any
   *         {@link IWfTransition} originating from this step.
   */
  public Collection<IWfCondition> getSecurityConstraints();

}
