// Stand-in for the platform's HTTP response (com.garnolor.dqc.io.http.HttpClientResponse).
package com.garnolor.dqc.io.http;

import com.garnolor.dqc.io.commons.MimeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Status, content type and body of an answered request. The body of an error status (4xx/5xx)
 * is readable too.
 */
public class HttpClientResponse {

	private final HttpURLConnection conn;
	private final int code;

	HttpClientResponse(HttpURLConnection conn, int code) {
		this.conn = conn;
		this.code = code;
	}

	public int getResponseCode() {
		return code;
	}

	/**
	 * The Content-Type header, or null when the server sent none.
	 */
	public MimeType getContentType() {
		String ct = conn.getContentType();
		return ct == null ? null : new MimeType(ct);
	}

	public InputStream getContentAsStream() throws IOException {
		if (code < 400) {
			return conn.getInputStream();
		}
		InputStream es = conn.getErrorStream();
		return es != null ? es : new ByteArrayInputStream(new byte[0]);
	}
}
