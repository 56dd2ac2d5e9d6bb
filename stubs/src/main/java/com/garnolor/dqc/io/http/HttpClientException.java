// Stand-in for the platform's HTTP client failure (com.garnolor.dqc.io.http.HttpClientException).
package com.garnolor.dqc.io.http;

/**
 * A request could not be made (connection refused, I/O failure, bad URL).
 */
public class HttpClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpClientException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
