// Stand-in for the platform's reflection exception (com.garnolor.dqc.commons.util.reflect.ReflectionException).
package com.garnolor.dqc.commons.util.reflect;

/**
 * Failure of reflective work, e.g. binding XML to a bean.
 */
public class ReflectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReflectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
