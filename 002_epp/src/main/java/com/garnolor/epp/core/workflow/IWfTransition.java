package com.garnolor.epp.core.workflow;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.common.ISecuredObject;

import java.util.List;
import java.util.Map;

/**
 * Transition between {@link #getOrigin()} and {@link #getTarget()} {@link IWfStep}s. Has unique <code>id</code>, a
 * descriptive <code>label</code> and two {@link IWfStep} objects: <code>origin</code> and <code>target</code> which
 * represent the source and target step, respectively.
 *
 */
public interface IWfTransition extends ISecuredObject {

  /**
   * <code>execute</code> permission for {@link IWfTransition}.
   */
  public static final String PERMISSION_EXECUTE = "execute";

  /**
   * @return The ID of the transition.
   */
  public String getId();

  /**
   * @return The label of the transition
   */
  public String getLabel();

  /**
   * @return The origin step of the transition.
   */
  public IWfStep getOrigin();

  /**
   * @return The target step of the transition.
   */
  public IWfStep getTarget();

  /**
   * @param identity The identity of the user who triggered the execution of this transition.
   * @param params The context that is used to execute this transition on.
   *
   * @return All transition-level precondition violations.
   */
  public List<String> validatePreconditions(IIdentity identity, Map<String, Object> params);

  /**
   * Executes all <tt>post-action</tt>s configured for this transition.
   *
   * @param identity The identity of the user who triggered the execution of this transition.
   * @param params The context that is used to execute this transition on.
   */
  public void executePostActions(IIdentity identity, Map<String, Object> params);

}
