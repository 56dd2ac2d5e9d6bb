package com.garnolor.epp.core.workflow;

import com.garnolor.epp.core.common.ISecuredObject;

import java.util.Collection;

/**
 * Workflow definition consisting of {@link IWfStep}s.
 *
 */
public interface IWfWorkflow extends ISecuredObject {

  /**
   * @return The ID of this workflow.
   */
  public String getId();

  /**
   * @return All steps defined for this workflow, in the order in which they were specified in the configuration.
   */
  public Collection<IWfStep> getAllSteps();

  /**
   * Returns the workflow {@link IWfStep} with the specified ID, if present. Otherwise, this method throws
   * {@link IllegalArgumentException}.
   *
   * @param id The ID of the requested step.
   * @return The step corresponding to the specified <code>id</code>.
   * @throws IllegalArgumentException iff the specified <code>id</code> does not correspond to any {@link IWfStep}
   *           contained in this workflow.
   */
  public IWfStep getStep(String id);

  /**
   * @return Returns the designated last workflow step.
   */
  public IWfStep getLastStep();

  /**
   * @return Returns the designated first workflow step.
   */
  public IWfStep getFirstStep();

  /**
   * @return All directly associated {@link IWfCondition}s which have to be met for a user to be able to execute any
   *         {@link IWfTransition} in this workflow.
   */
  public Collection<IWfCondition> getSecurityConstraints();

}
