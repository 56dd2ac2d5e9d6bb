// Stand-in for the platform's natural-order comparator (com.garnolor.dqc.commons.util.compare.ComparableComparator).
package com.garnolor.dqc.commons.util.compare;

import java.util.Comparator;

/**
 * Orders Comparable objects by their natural order; null comes first.
 */
public class ComparableComparator implements Comparator<Object> {

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			return o1 == o2 ? 0 : o1 == null ? -1 : 1;
		}
		return ((Comparable) o1).compareTo(o2);
	}
}
