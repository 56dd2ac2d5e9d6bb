// Stand-in for the platform's HTTP client (com.garnolor.dqc.io.http.CommonHttpClient), over java.net.HttpURLConnection.
package com.garnolor.dqc.io.http;

import com.garnolor.dqc.commons.url.IUrlResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Makes HTTP requests, with basic authentication taken from a URL resource. A timeout of 0 (the
 * default) waits without limit. dispose() releases every connection the client opened.
 */
public class CommonHttpClient {

	private String authorization;
	private int timeout;
	private final List<HttpURLConnection> connections = new ArrayList<>();

	/**
	 * Uses the resource's credentials (a PasswordAuthentication) for basic authentication; a
	 * resource without credentials clears them.
	 */
	public void configureFromResource(IUrlResource res) {
		Object auth = res.getAuthConfig();
		if (auth instanceof PasswordAuthentication) {
			PasswordAuthentication pa = (PasswordAuthentication) auth;
			String token = pa.getUserName() + ":" + new String(pa.getPassword());
			authorization = "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
		} else {
			authorization = null;
		}
	}

	/**
	 * Connect and read timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public HttpClientRequest createGetRequest(String url) {
		return new HttpClientRequest("GET", url);
	}

	public HttpClientRequest createPostRequest(String url) {
		return new HttpClientRequest("POST", url);
	}

	/**
	 * Sends the request and waits for the status line. Any status is returned as a response.
	 */
	public HttpClientResponse makeRequest(HttpClientRequest req) throws HttpClientException, RequestTimeoutException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(req.getUrl()).openConnection();
			connections.add(conn);
			conn.setRequestMethod(req.getMethod());
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			for (Map.Entry<String, String> h : req.getHeaders().entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			if (!"GET".equals(req.getMethod())) {
				conn.setDoOutput(true);
				byte[] data = req.getData();
				if (req.getProvider() != null) {
					conn.setChunkedStreamingMode(64 * 1024);
				} else {
					conn.setFixedLengthStreamingMode(data == null ? 0 : data.length);
				}
				OutputStream os = conn.getOutputStream();
				try {
					if (req.getProvider() != null) {
						req.getProvider().saveData(os);
					} else if (data != null) {
						os.write(data);
					}
				} finally {
					os.close();
				}
			}
			return new HttpClientResponse(conn, conn.getResponseCode());
		} catch (SocketTimeoutException e) {
			throw new RequestTimeoutException("Request to " + req.getUrl() + " timed out: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new HttpClientException("Request to " + req.getUrl() + " failed: " + e, e);
		}
	}

	public void dispose() {
		for (HttpURLConnection c : connections) {
			c.disconnect();
		}
		connections.clear();
	}
}
