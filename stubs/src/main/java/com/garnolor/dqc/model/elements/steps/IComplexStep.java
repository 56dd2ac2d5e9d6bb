// Stand-in for the plan engine's running step (com.garnolor.dqc.model.elements.steps.IComplexStep).
package com.garnolor.dqc.model.elements.steps;

/**
 * A step of a running plan, made by its configuration; the engine calls run once.
 */
public interface IComplexStep {
	void run() throws Exception;
}
