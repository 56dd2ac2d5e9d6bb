// Stand-in for the issue service's failure (com.garnolor.mda.it.shared.MdaItException).
package com.garnolor.mda.it.shared;

/**
 * A failed issue service call.
 */
public class MdaItException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MdaItException(String message) {
		super(message);
	}

	public MdaItException(String message, Throwable cause) {
		super(message, cause);
	}

	public MdaItException(Throwable cause) {
		super(cause);
	}
}
