// Stand-in for the platform's MIME body part (com.garnolor.dqc.io.multipart.MultipartPart).
package com.garnolor.dqc.io.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * One part of a multipart body. A part from MultipartReader has headers and an input stream; a
 * part from MultipartWriter takes headers until its output stream is first asked for. Header
 * names are case-insensitive.
 */
public class MultipartPart {

	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final InputStream in;
	private final MultipartWriter writer;
	private OutputStream out;

	MultipartPart(InputStream in, MultipartWriter writer) {
		this.in = in;
		this.writer = writer;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setHeader(String name, String value) {
		if (out != null) {
			throw new IllegalStateException("Headers are already written");
		}
		headers.put(name, value);
	}

	/**
	 * The body of a read part. Closing it skips the rest of the part, not the whole stream.
	 */
	public InputStream getInputStream() throws IOException {
		if (in == null) {
			throw new IOException("Not a part being read");
		}
		return in;
	}

	/**
	 * The body of a written part; the first call writes the headers. Closing it does not close the
	 * underlying stream.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (writer == null) {
			throw new IOException("Not a part being written");
		}
		if (out == null) {
			out = writer.startPart(this);
		}
		return out;
	}

	Map<String, String> getHeaders() {
		return headers;
	}
}
