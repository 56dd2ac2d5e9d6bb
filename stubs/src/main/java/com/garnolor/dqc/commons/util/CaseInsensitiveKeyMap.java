// Stand-in for the platform's case-insensitive map (com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap).
package com.garnolor.dqc.commons.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map with String keys that match regardless of case. Entries keep insertion order, and a key
 * keeps the spelling it was first put with.
 */
public class CaseInsensitiveKeyMap<V> extends LinkedHashMap<String, V> {
	private static final long serialVersionUID = 1L;
	/** Lower-cased key to the spelling stored in the map. */
	private final Map<String, String> spellings = new HashMap<>();

	public CaseInsensitiveKeyMap() {
	}

	public CaseInsensitiveKeyMap(Map<String, ? extends V> m) {
		putAll(m);
	}

	private static String fold(Object key) {
		return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public V get(Object key) {
		return super.get(spellings.get(fold(key)));
	}

	@Override
	public boolean containsKey(Object key) {
		String folded = fold(key);
		return spellings.containsKey(folded) && super.containsKey(spellings.get(folded));
	}

	@Override
	public V put(String key, V value) {
		String stored = spellings.putIfAbsent(fold(key), key);
		return super.put(stored != null ? stored : key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> m) {
		for (Map.Entry<? extends String, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		return super.remove(spellings.remove(fold(key)));
	}
}
