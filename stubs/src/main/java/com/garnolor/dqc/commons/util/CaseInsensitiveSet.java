// Stand-in for the platform's case-insensitive set (com.garnolor.dqc.commons.util.CaseInsensitiveSet).
package com.garnolor.dqc.commons.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Set of Strings that match regardless of case; an element keeps the spelling it was first added
 * with.
 */
public class CaseInsensitiveSet extends HashSet<String> {
	private static final long serialVersionUID = 1L;
	private final Set<String> folded = new HashSet<>();

	public CaseInsensitiveSet(Collection<String> c) {
		addAll(c);
	}

	private static String fold(Object o) {
		return o == null ? null : o.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean add(String s) {
		return folded.add(fold(s)) && super.add(s);
	}

	@Override
	public boolean contains(Object o) {
		return folded.contains(fold(o));
	}
}
