// Stand-in for the platform's file name helper (com.garnolor.dqc.commons.io.FilesystemUtils).
package com.garnolor.dqc.commons.io;

import java.io.File;

/**
 * File name helpers.
 */
public class FilesystemUtils {

	/**
	 * An absolute name is returned as it is; a relative one is resolved against base.
	 */
	public static File combineFileNames(File base, String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(base, name);
	}
}
