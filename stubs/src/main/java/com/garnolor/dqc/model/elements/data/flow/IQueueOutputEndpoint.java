// Stand-in for the plan engine's reading end of a data flow (com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint).
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * The end of a data flow a step takes its input records from, batch by batch.
 */
public interface IQueueOutputEndpoint {
	/**
	 * The next batch, waiting for one if need be; null once the flow has ended.
	 */
	IRecord[] getBatch() throws InterruptedException;
}
