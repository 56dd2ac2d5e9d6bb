package com.garnolor.epp.core.workflow;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Map;

/**
 * Action run after a transition; init() is called before execute() so each execution starts from a
 * fresh instance.
 */
public interface IWfPostAction {

  /**
   * Called before {@link #execute(IIdentity, Map)} to ensure a freshly initialized instance.
   */
  public void init();

  /**
   * Executes this post action, given the current params and performing user.
   *
   * @param identity The identity of the user who triggered the execution of this action.
   * @param params The context that is used to execute this action on.
   */
  public void execute(IIdentity identity, Map<String, Object> params);

}
