// Stand-in for the platform's multipart body writer (com.garnolor.dqc.io.multipart.MultipartWriter).
package com.garnolor.dqc.io.multipart;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Writes a multipart body (RFC 2046): each part is "--boundary", its headers, an empty line and
 * its data, and close() writes the closing "--boundary--". Lines end in CRLF. The caller sends
 * the same boundary in the Content-Type header.
 */
public class MultipartWriter {

	private final OutputStream os;
	private final String boundary;
	private MultipartPart current;
	private boolean first = true;

	public MultipartWriter(OutputStream os, String boundary) {
		this.os = os;
		this.boundary = boundary;
	}

	/**
	 * A new random boundary.
	 */
	public static String createBoundary() {
		return "----part-" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Ends the current part and starts a new one.
	 */
	public MultipartPart nextMultipartPart() throws IOException {
		finishCurrent();
		current = new MultipartPart(null, this);
		return current;
	}

	/**
	 * Ends the last part and writes the closing boundary; the underlying stream stays open.
	 */
	public void close() throws IOException {
		finishCurrent();
		writeAscii((first ? "" : "\r\n") + "--" + boundary + "--\r\n");
		os.flush();
	}

	private void finishCurrent() throws IOException {
		if (current != null) {
			current.getOutputStream();
			current = null;
		}
	}

	OutputStream startPart(MultipartPart part) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(first ? "" : "\r\n").append("--").append(boundary).append("\r\n");
		for (Map.Entry<String, String> h : part.getHeaders().entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		writeAscii(sb.toString());
		first = false;
		return new FilterOutputStream(os) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				out.flush();
			}
		};
	}

	private void writeAscii(String s) throws IOException {
		os.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
