package com.garnolor.epp.core.workflow;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.List;
import java.util.Map;

/**
 * Checks the context before a transition; init() precedes validate(), which returns each
 * precondition violation as one message string.
 */
public interface IWfValidator {

  /**
   * Called before {@link #validate(IIdentity, Map)} to ensure a freshly initialized instance.
   */
  public void init();

  /**
   * Validates the context, given the current params and performing user and returns a list of pre-condition violations.
   *
   * @param identity The identity of the user who triggered the validation.
   * @param params The context that is used to validate on.
   * @return The list of precondition violations.
   */
  public List<String> validate(IIdentity identity, Map<String, Object> params);

}
