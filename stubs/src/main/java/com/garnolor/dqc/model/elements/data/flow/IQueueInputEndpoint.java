// Stand-in for the plan engine's writing end of a data flow (com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint).
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * The end of a data flow a step puts its output records into, batch by batch.
 */
public interface IQueueInputEndpoint {
	void putBatch(IRecord[] batch) throws InterruptedException;
}
