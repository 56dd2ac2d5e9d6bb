// Stand-in for the issue service's permission failure (com.garnolor.mda.it.shared.MdaItSecurityException).
package com.garnolor.mda.it.shared;

/**
 * The caller lacks a permission for the call.
 */
public class MdaItSecurityException extends MdaItException {
	private static final long serialVersionUID = 1L;

	public MdaItSecurityException(String message) {
		super(message);
	}
}
