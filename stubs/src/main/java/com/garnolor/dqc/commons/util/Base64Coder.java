// Stand-in for the platform's Base64 codec (com.garnolor.dqc.commons.util.Base64Coder).
package com.garnolor.dqc.commons.util;

import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks).
 */
public class Base64Coder {
	private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]*={0,2}");

	/** Whether s is well-formed Base64 text. */
	public static boolean isBase64(String s) {
		return s != null && s.length() % 4 == 0 && BASE64.matcher(s).matches();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
