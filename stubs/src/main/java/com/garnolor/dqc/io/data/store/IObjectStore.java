// Stand-in for the platform's sequential object store (com.garnolor.dqc.io.data.store.IObjectStore).
package com.garnolor.dqc.io.data.store;

import java.io.IOException;

/**
 * Objects written one after another and read back in the same order. Write everything first,
 * then rewind() and read() until null; rewind() may be repeated to read again.
 */
public interface IObjectStore<T> extends IStore {

	void write(T object) throws IOException;

	/**
	 * The next object, or null after the last one.
	 */
	T read() throws IOException;

	void rewind() throws IOException;
}
