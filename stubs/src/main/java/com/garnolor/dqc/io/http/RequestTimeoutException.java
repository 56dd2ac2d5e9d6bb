// Stand-in for the platform's HTTP timeout failure (com.garnolor.dqc.io.http.RequestTimeoutException).
package com.garnolor.dqc.io.http;

/**
 * The server did not connect or answer within the client's timeout. Not a HttpClientException.
 */
public class RequestTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestTimeoutException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
