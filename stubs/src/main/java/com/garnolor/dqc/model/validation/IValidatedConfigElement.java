// Stand-in for the plan engine's validated configuration (com.garnolor.dqc.model.validation.IValidatedConfigElement).
package com.garnolor.dqc.model.validation;

/**
 * A configuration element that checks itself when the plan is validated.
 */
public interface IValidatedConfigElement {
	/**
	 * Adds a message to the context for every fault found; path is where the element sits in the
	 * plan.
	 */
	void validate(IValidationContext ctx, PathContext path);
}
