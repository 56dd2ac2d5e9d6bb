// Stand-in for the platform's licence manager (com.garnolor.dqc.commons.license.LicenseManager).
package com.garnolor.dqc.commons.license;

/**
 * Licence loading; only its failure record is used here.
 */
public class LicenseManager {

	/**
	 * A licence file that could not be loaded.
	 */
	public static class Failure {
	}
}
