// Stand-in for the auth client's failure (com.garnolor.lib.authclient.core.exceptions.AuthException).
package com.garnolor.lib.authclient.core.exceptions;

/**
 * A user search or the sign-in service failed.
 */
public class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthException(String msg) {
		super(msg);
	}

	public AuthException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
