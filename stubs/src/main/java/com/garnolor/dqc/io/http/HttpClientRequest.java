// Stand-in for the platform's HTTP request (com.garnolor.dqc.io.http.HttpClientRequest).
package com.garnolor.dqc.io.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Method, URL, headers and an optional body (bytes or a streaming provider).
 */
public class HttpClientRequest {

	private final String method;
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private byte[] data;
	private IHttpClientDataProvider provider;

	public HttpClientRequest(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setPayload(byte[] data) {
		this.data = data;
		this.provider = null;
	}

	public void setPayload(IHttpClientDataProvider provider) {
		this.provider = provider;
		this.data = null;
	}

	String getMethod() {
		return method;
	}

	String getUrl() {
		return url;
	}

	Map<String, String> getHeaders() {
		return headers;
	}

	byte[] getData() {
		return data;
	}

	IHttpClientDataProvider getProvider() {
		return provider;
	}
}
