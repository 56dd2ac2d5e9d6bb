// Stand-in for the platform's symmetric secret decryption (com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils).
package com.garnolor.dqc.commons.util.secure;

import com.garnolor.dqc.commons.util.SecureUtils;

/**
 * Decryption of secrets stored in configuration, in the format of {@link SecureUtils}.
 */
public class SymmetricSecureUtils {

	/** The plain text of an encrypted value; any other value is returned unchanged. */
	public static String decryptString(String s) {
		return SecureUtils.decryptString(s);
	}
}
