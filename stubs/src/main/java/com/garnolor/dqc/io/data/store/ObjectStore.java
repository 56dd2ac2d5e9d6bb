// Stand-in for the platform's object store spilling to a temporary file (com.garnolor.dqc.io.data.store.ObjectStore).
package com.garnolor.dqc.io.data.store;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.ISerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the first inMemoryLimit objects in memory and serializes the rest, in order, to one
 * temporary file.
 */
public class ObjectStore<T> implements IObjectStore<T> {

	protected final int inMemoryLimit;
	protected final ISerializer<T> serializer;
	protected final ITemporaryFileProvider tempProvider;

	private final List<T> memory = new ArrayList<>();
	private ITemporaryFile file;
	private OutputStream out;
	private InputStream in;
	private long size;
	private long readPos;

	public ObjectStore(int inMemoryLimit, ISerializer<T> serializer, ITemporaryFileProvider tempProvider) {
		this.inMemoryLimit = inMemoryLimit;
		this.serializer = serializer;
		this.tempProvider = tempProvider;
	}

	@Override
	public void write(T object) throws IOException {
		if (memory.size() < inMemoryLimit) {
			memory.add(object);
		} else {
			if (out == null) {
				file = tempProvider.createTemporaryFile();
				out = new BufferedOutputStream(new FileOutputStream(file.getFile()));
			}
			serializer.serialize(object, out);
		}
		size++;
	}

	@Override
	public T read() throws IOException {
		if (readPos >= size) {
			return null;
		}
		T ret;
		if (readPos < memory.size()) {
			ret = memory.get((int) readPos);
		} else {
			if (in == null) {
				out.flush();
				in = new BufferedInputStream(new FileInputStream(file.getFile()));
			}
			ret = serializer.deserialize(in);
		}
		readPos++;
		return ret;
	}

	@Override
	public void rewind() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
		readPos = 0;
	}

	/**
	 * The number of objects written.
	 */
	public long size() {
		return size;
	}

	@Override
	public void close() throws IOException {
		memory.clear();
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} finally {
			in = null;
			out = null;
			if (file != null) {
				file.release();
				file = null;
			}
		}
	}
}
