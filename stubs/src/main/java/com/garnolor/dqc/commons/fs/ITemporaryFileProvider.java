// Stand-in for the platform's temporary file factory (com.garnolor.dqc.commons.fs.ITemporaryFileProvider).
package com.garnolor.dqc.commons.fs;

import java.io.IOException;

/**
 * Creates temporary files.
 */
public interface ITemporaryFileProvider {
	ITemporaryFile createTemporaryFile() throws IOException;
}
