// Stand-in for the platform's string helpers (com.garnolor.dqc.commons.util.StringUtil).
package com.garnolor.dqc.commons.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtil {

	/** s trimmed, or null when s is null or blank. */
	public static String trimToNull(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		return t.isEmpty() ? null : t;
	}

	/** null when s is null or blank, otherwise s unchanged. */
	public static String nullify(String s) {
		return trimToNull(s) == null ? null : s;
	}

	/** The first value that is not null, or null. */
	public static String nvl(String... values) {
		for (String v : values) {
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Splits at every sep; empty parts are kept, e.g. "a,,b," gives "a", "", "b", "". null gives an
	 * empty array.
	 */
	public static String[] split(String s, char sep) {
		if (s == null) {
			return new String[0];
		}
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String join(String[] parts, String sep) {
		return join(Arrays.asList(parts), sep);
	}

	public static String join(Collection<String> parts, String sep) {
		return String.join(sep, parts);
	}

	/** Replaces every occurrence of what (plain text, not a pattern); null s gives null. */
	public static String strReplace(String s, String what, String with) {
		return s == null ? null : s.replace(what, with);
	}

	public static byte[] getUtf8Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String fromUtf8Data(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
