// Stand-in for the platform's stream and file helpers (com.garnolor.dqc.io.commons.FsUtil).
package com.garnolor.dqc.io.commons;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying and failure-tolerant close/delete/truncate.
 */
public class FsUtil {

	/**
	 * Copies the whole input to the output; neither is closed. Returns the number of bytes copied.
	 */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[64 * 1024];
		long total = 0;
		int n;
		while ((n = is.read(buf)) >= 0) {
			os.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Closes c, ignoring null and any failure.
	 */
	public static void safeClose(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			/* ignore */
		}
	}

	/**
	 * Deletes the file if it can; a failure is ignored.
	 */
	public static void safeDelete(File f) {
		f.delete();
	}

	/**
	 * Cuts an existing file to zero length; a failure is ignored.
	 */
	public static void safeTruncateToZero(File f) {
		if (f.isFile()) {
			try {
				new FileOutputStream(f).close();
			} catch (IOException e) {
				/* ignore */
			}
		}
	}
}
