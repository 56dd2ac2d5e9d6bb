// Stand-in for the platform's array helpers (com.garnolor.dqc.commons.util.ArrayUtil).
package com.garnolor.dqc.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Array helpers.
 */
public class ArrayUtil {

	/**
	 * Map from an array of alternating keys and values, e.g. {"id", "1", "name", "x"} gives
	 * {id=1, name=x}, in array order.
	 */
	public static <T> Map<T, T> asMap(T[] keyValuePairs) {
		if (keyValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException("Odd number of keys and values: " + keyValuePairs.length);
		}
		Map<T, T> ret = new LinkedHashMap<>();
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			ret.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return ret;
	}
}
