// Stand-in for the plan engine's output batcher (com.garnolor.dqc.model.elements.data.flow.QueueBatcher).
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects records and puts them into a queue in batches of the given size; flush puts the rest.
 */
public class QueueBatcher {
	private final IQueueInputEndpoint queue;
	private final int batchSize;
	private final List<IRecord> records = new ArrayList<>();

	public QueueBatcher(IQueueInputEndpoint queue, int batchSize) {
		this.queue = queue;
		this.batchSize = batchSize;
	}

	public void addRecord(IRecord r) throws InterruptedException {
		records.add(r);
		if (records.size() >= batchSize) {
			flush();
		}
	}

	public void flush() throws InterruptedException {
		if (!records.isEmpty()) {
			queue.putBatch(records.toArray(new IRecord[0]));
			records.clear();
		}
	}
}
