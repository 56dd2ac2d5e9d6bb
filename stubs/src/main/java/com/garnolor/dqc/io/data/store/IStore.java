// Stand-in for the platform's closeable temporary store (com.garnolor.dqc.io.data.store.IStore).
package com.garnolor.dqc.io.data.store;

import java.io.IOException;

/**
 * A temporary store; close() releases its memory and files.
 */
public interface IStore {

	void close() throws IOException;
}
