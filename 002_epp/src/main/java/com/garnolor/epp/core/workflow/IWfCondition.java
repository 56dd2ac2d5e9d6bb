package com.garnolor.epp.core.workflow;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Map;

/**
 * Contract for a condition; init() runs before evaluation, and any state it sets is shared by
 * every later evaluate() call on this instance.
 */
public interface IWfCondition {

  /**
   * Called before evaluation of preconditions or security constraints, to ensure a freshly initialized instance.
   * Must also be used to initialize any commonly used variables shared across all evaluations during the lifetime of
   * this condition.
   */
  public void init();

  /**
   * Evaluates this condition, given the current params and performing user.
   *
   * @param identity The identity of the user who triggered the evaluation of this condition.
   * @param params The context that is used to evaluate this condition on.
   * @return <code>true</code> iff the condition was verified for the given <code>identity</code> and <code>params</code>.
   */
  public boolean evaluate(IIdentity identity, Map<String, Object> params);

}
