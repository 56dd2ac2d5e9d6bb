// Stand-in for the platform's sortable object store (com.garnolor.dqc.io.data.store.sortable.SortableStore).
package com.garnolor.dqc.io.data.store.sortable;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.ObjectStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * An ObjectStore that can also be read back sorted. rewindSort() sorts runs of inMemoryLimit
 * objects, spills all runs but the last to temporary files and merges them while reading;
 * rewind() returns to the written order.
 */
public class SortableStore<T> extends ObjectStore<T> {

	private final List<Run> runs = new ArrayList<>();
	private PriorityQueue<Run> heads;

	public SortableStore(int inMemoryLimit, ISerializer<T> serializer, ITemporaryFileProvider tempProvider) {
		super(inMemoryLimit, serializer, tempProvider);
	}

	public void rewindSort(Comparator<? super T> cmp) throws IOException {
		rewind();
		PriorityQueue<Run> merged = new PriorityQueue<>((a, b) -> cmp.compare(a.head, b.head));
		List<T> chunk = new ArrayList<>();
		T o;
		while ((o = super.read()) != null) {
			if (chunk.size() >= Math.max(1, inMemoryLimit)) {
				chunk.sort(cmp);
				addRun(merged, new Run(chunk, false));
				chunk = new ArrayList<>();
			}
			chunk.add(o);
		}
		chunk.sort(cmp);
		addRun(merged, new Run(chunk, true));
		heads = merged;
	}

	private void addRun(PriorityQueue<Run> merged, Run run) throws IOException {
		runs.add(run);
		if (run.next()) {
			merged.add(run);
		}
	}

	@Override
	public T read() throws IOException {
		if (heads == null) {
			return super.read();
		}
		Run r = heads.poll();
		if (r == null) {
			return null;
		}
		T ret = r.head;
		if (r.next()) {
			heads.add(r);
		}
		return ret;
	}

	@Override
	public void rewind() throws IOException {
		heads = null;
		for (Run r : runs) {
			r.release();
		}
		runs.clear();
		super.rewind();
	}

	@Override
	public void close() throws IOException {
		try {
			rewind();
		} finally {
			super.close();
		}
	}

	/**
	 * One sorted run: the last one stays in memory, the others are read back from a file.
	 */
	private class Run {
		private Iterator<T> it;
		private ITemporaryFile file;
		private InputStream in;
		private long left;
		private T head;

		/**
		 * Keeps the sorted objects, or writes them to a new temporary file.
		 */
		Run(List<T> sorted, boolean inMemory) throws IOException {
			if (inMemory) {
				it = sorted.iterator();
				return;
			}
			file = tempProvider.createTemporaryFile();
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file.getFile()))) {
				for (T o : sorted) {
					serializer.serialize(o, os);
				}
			}
			left = sorted.size();
			in = new BufferedInputStream(new FileInputStream(file.getFile()));
		}

		boolean next() throws IOException {
			if (it != null ? !it.hasNext() : left == 0) {
				return false;
			}
			head = it != null ? it.next() : serializer.deserialize(in);
			left--;
			return true;
		}

		void release() throws IOException {
			if (file != null) {
				try {
					in.close();
				} finally {
					file.release();
				}
			}
		}
	}
}
