// Stand-in for the auth client's "no such user" failure (com.garnolor.lib.authclient.core.exceptions.NotFoundException).
package com.garnolor.lib.authclient.core.exceptions;

/**
 * A user (or other object) asked for does not exist.
 */
public class NotFoundException extends AuthException {
	private static final long serialVersionUID = 1L;

	public NotFoundException(String msg) {
		super(msg);
	}
}
