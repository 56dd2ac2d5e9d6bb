// Stand-in for the platform's type helpers (com.garnolor.dqc.commons.util.reflect.TypeUtils).
package com.garnolor.dqc.commons.util.reflect;

/**
 * Type helpers.
 */
public class TypeUtils {

	/** Class name without the package; nested classes as Outer.Inner. */
	public static String getSimpleClassName(Class<?> c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
	}
}
