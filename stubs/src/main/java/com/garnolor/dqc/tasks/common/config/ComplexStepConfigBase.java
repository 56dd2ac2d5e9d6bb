// Stand-in for the plan engine's step configuration base (com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase).
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.RecordQueue;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;

/**
 * Configuration of a step of a plan: it declares its end points, and the host asks it for the
 * running step once the end points are connected. The parent (the enclosing element of the plan)
 * is not kept by the stand-in.
 */
public abstract class ComplexStepConfigBase {

	protected ComplexStepConfigBase(Object parent) {
	}

	public abstract EndPoint[] getEndpoints();

	public abstract IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext ctx) throws Exception;

	/**
	 * The queue an input end point reads from; null when it is optional and not connected.
	 */
	protected IQueueOutputEndpoint findOutQueue(EndPoint ep, EndPointMapping[] epm) {
		return findQueue(ep, epm, !ep.isOptional());
	}

	/**
	 * The queue an output end point writes into; null when it is not required and not connected.
	 */
	protected IQueueInputEndpoint findInQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
		return findQueue(ep, epm, required);
	}

	private RecordQueue findQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
		for (EndPointMapping m : epm) {
			if (m.getEndPoint() == ep) {
				return m.getQueue();
			}
		}
		AssertUtil.assertFalse(required, "End point '" + ep.getName() + "' is not connected");
		return null;
	}
}
