/*
 * Runs a named transition of the issue's current workflow step as a post action, but only when
 * shouldExecute accepts the ifConditions and unlessConditions. When it runs, the issue is moved
 * with executeTransition and then that transition's own post actions get the same user and params
 * map. init must run before execute: it replaces null condition arrays with empty ones and
 * initialises every nested condition, and shouldExecute loops over the arrays without null checks.
 */
package com.garnolor.epp.contrib.wf.postactions;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfPostAction;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;

import java.util.Map;

/**
 * This post action will execute given transition (based on transition ID), provided that:
 * - all conditions in <code>ifConditions</code> evaluate to <code>true</code>, and
 * - at least one condition in <code>unlessConditions</code> (if any defined) evaluates to <code>false</code>
 */
public class ConditionalExecuteTransition implements IWfPostAction {

	private String transition;
	private IWfCondition[] ifConditions;
	private IWfCondition[] unlessConditions;
	
	@Override
	public void execute(IIdentity userIdentity, Map<String, Object> params) {
		IIssue issue = (IIssue) params.get("issue");
		if (issue == null) {
			throw new IllegalStateException("Issue is not present!");
		}
		
		if (shouldExecute(userIdentity, params)) {
			IWfStep step = issue.getCurrentWorkflowStep();
			if (step == null) {
				throw new IllegalStateException("cannot retrieve issue workflow step");
			}
			// The ID is looked up only among the current step's transitions, so an ID that step
			// does not offer throws instead of being skipped.
			IWfTransition trans = step.getTransitionById(transition);
			if (trans == null) {
				throw new IllegalStateException("Transition '" + transition + "' not found in step " + step.getId());
			}
			issue.executeTransition(trans);
			trans.executePostActions(userIdentity, params);
		}
	}
	
	/**
	 * ifConditions are checked in order and stop at the first false. With no unlessConditions the
	 * result is true; otherwise it is true only if some unless condition is false, e.g. unless
	 * results {true, false} give true and {true, true} give false.
	 */
	private boolean shouldExecute(IIdentity userIdentity, Map<String, Object> params) {
		for (IWfCondition cond : this.ifConditions) {
			if (!cond.evaluate(userIdentity, params)) {
				return false;
			}
		}
		if (this.unlessConditions.length == 0) {
			return true;
		}
		for (IWfCondition cond : this.unlessConditions) {
			if (!cond.evaluate(userIdentity, params)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void init() {
		AssertUtil.assertNotNull(transition, "No transition specified");
		if (ifConditions == null) {
			ifConditions = new IWfCondition[0];
		}
		if (unlessConditions == null) {
			unlessConditions = new IWfCondition[0];
		}
		for (IWfCondition cond : ifConditions) {
			cond.init();
		}
		for (IWfCondition cond : unlessConditions) {
			cond.init();
		}
	}

	public String getTransition() {
		return transition;
	}
	public void setTransition(String transition) {
		this.transition = transition;
	}
	public IWfCondition[] getIfConditions() {
		return ifConditions;
	}
	public void setIfConditions(IWfCondition[] ifConditions) {
		this.ifConditions = ifConditions;
	}
	public IWfCondition[] getUnlessConditions() {
		return unlessConditions;
	}
	public void setUnlessConditions(IWfCondition[] unlessConditions) {
		this.unlessConditions = unlessConditions;
	}
}
