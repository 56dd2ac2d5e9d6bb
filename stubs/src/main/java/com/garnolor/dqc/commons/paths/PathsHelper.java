// Stand-in for the platform's well-known paths (com.garnolor.dqc.commons.paths.PathsHelper).
package com.garnolor.dqc.commons.paths;

/**
 * Well-known folders.
 */
public class PathsHelper {

	/** Home folder of the user running the JVM. */
	public static String getUserHome() {
		return System.getProperty("user.home");
	}
}
