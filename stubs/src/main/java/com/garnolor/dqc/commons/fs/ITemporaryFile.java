// Stand-in for the platform's temporary file handle (com.garnolor.dqc.commons.fs.ITemporaryFile).
package com.garnolor.dqc.commons.fs;

import java.io.File;

/**
 * A temporary file owned by its creator until released.
 */
public interface ITemporaryFile {
	File getFile();

	/** Cuts the file to zero bytes. */
	void truncate();

	/** Deletes the file; the handle must not be used afterwards. */
	void release();
}
