// Stand-in for the platform's assertions (com.garnolor.dqc.commons.util.AssertUtil).
package com.garnolor.dqc.commons.util;

/**
 * Checks that throw IllegalStateException with the given message when they fail.
 */
public class AssertUtil {

	public static void assertNotNull(Object o, String msg) {
		assertTrue(o != null, msg);
	}

	public static void assertNull(Object o, String msg) {
		assertTrue(o == null, msg);
	}

	public static void assertTrue(boolean b, String msg) {
		if (!b) {
			throw new IllegalStateException(msg);
		}
	}

	public static void assertFalse(boolean b, String msg) {
		assertTrue(!b, msg);
	}

	public static void assertEquals(long expected, long actual, String msg) {
		assertTrue(expected == actual, msg + " (expected " + expected + ", got " + actual + ")");
	}
}
