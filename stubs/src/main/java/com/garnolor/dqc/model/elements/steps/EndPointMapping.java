// Stand-in for the plan engine's wiring of an end point (com.garnolor.dqc.model.elements.steps.EndPointMapping).
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.flow.RecordQueue;

/**
 * Connects an end point of a step to the queue of its data flow; the host hands these to
 * createComplexStep.
 */
public class EndPointMapping {
	private final EndPoint endPoint;
	private final RecordQueue queue;

	public EndPointMapping(EndPoint endPoint, RecordQueue queue) {
		this.endPoint = endPoint;
		this.queue = queue;
	}

	public EndPoint getEndPoint() {
		return endPoint;
	}

	public RecordQueue getQueue() {
		return queue;
	}
}
