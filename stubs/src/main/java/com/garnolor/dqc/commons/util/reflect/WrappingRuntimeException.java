// Stand-in for the platform's unchecked wrapper (com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException).
package com.garnolor.dqc.commons.util.reflect;

/**
 * Unchecked exception carrying a (usually checked) cause.
 */
public class WrappingRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WrappingRuntimeException(Throwable cause) {
		super(cause);
	}

	public WrappingRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
