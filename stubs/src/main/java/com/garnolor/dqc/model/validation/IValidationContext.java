// Stand-in for the plan engine's validation context (com.garnolor.dqc.model.validation.IValidationContext).
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.messages.Severity;

/**
 * Collects the messages of a plan validation.
 */
public interface IValidationContext {
	/**
	 * A message (its key and arguments) about the configuration property at path.
	 */
	void addMessage(Severity sev, String key, Object[] args, PathContext path);

	/**
	 * The context the plan is validated in, which gives the model context.
	 */
	IProcessContext getValidateContext();
}
