// Stand-in for the platform's map helpers (com.garnolor.dqc.commons.util.MapUtil).
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil {

	/**
	 * A copy of map whose iteration order follows the values as ordered by cmp (entries with equal
	 * values keep their order in map).
	 */
	public static <K, V> Map<K, V> sortMapByValues(Map<K, V> map, Comparator<? super V> cmp) {
		List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
		entries.sort(Map.Entry.comparingByValue(cmp));
		Map<K, V> ret = new LinkedHashMap<>();
		for (Map.Entry<K, V> e : entries) {
			ret.put(e.getKey(), e.getValue());
		}
		return ret;
	}
}
