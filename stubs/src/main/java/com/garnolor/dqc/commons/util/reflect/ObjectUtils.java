// Stand-in for the platform's object helpers (com.garnolor.dqc.commons.util.reflect.ObjectUtils).
package com.garnolor.dqc.commons.util.reflect;

import java.util.Objects;

/**
 * Object helpers.
 */
public class ObjectUtils {

	/** Null-safe equals: two nulls are equal. */
	public static boolean objectsEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
