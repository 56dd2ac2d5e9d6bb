// Stand-in for the plan engine's data flow between two steps (both ends of com.garnolor.dqc.model.elements.data.flow).
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An unbounded in-memory queue of record batches. The host closes it once the writing step has
 * finished; from then on the reader gets the batches left and then null.
 */
public class RecordQueue implements IQueueInputEndpoint, IQueueOutputEndpoint {
	private static final IRecord[] END = new IRecord[0];
	private final BlockingQueue<IRecord[]> batches = new LinkedBlockingQueue<>();

	@Override
	public void putBatch(IRecord[] batch) throws InterruptedException {
		batches.put(batch);
	}

	public void close() {
		batches.add(END);
	}

	@Override
	public IRecord[] getBatch() throws InterruptedException {
		IRecord[] batch = batches.take();
		if (batch == END) {
			// left in place, so that every later call ends too
			batches.add(END);
			return null;
		}
		return batch;
	}
}
