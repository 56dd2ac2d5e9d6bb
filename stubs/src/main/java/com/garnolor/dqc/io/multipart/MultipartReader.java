// Stand-in for the platform's multipart body reader (com.garnolor.dqc.io.multipart.MultipartReader).
package com.garnolor.dqc.io.multipart;

import com.garnolor.dqc.io.commons.MimeType;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the parts of a multipart body whose boundary comes from the content type's "boundary"
 * parameter. The preamble and the epilogue are skipped; header lines may end in CRLF or LF.
 */
public class MultipartReader {

	private final InputStream is;
	/** CRLF "--" boundary: what ends the data of a part. */
	private final byte[] delimiter;
	private final byte[] buf;
	private int pos;
	private int lim;
	private boolean started;
	private boolean finished;
	private PartInputStream current;

	public MultipartReader(InputStream is, MimeType type) throws IOException {
		String boundary = type.getParameter("boundary");
		if (boundary == null) {
			throw new IOException("No boundary in content type " + type);
		}
		this.is = is;
		this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		this.buf = new byte[Math.max(8192, 2 * delimiter.length)];
	}

	/**
	 * The next part, or null after the last one. The rest of the previous part is skipped.
	 */
	public MultipartPart nextMultipartPart() throws IOException {
		if (finished) {
			return null;
		}
		String line;
		if (!started) {
			// The first boundary line need not follow a CRLF.
			String first = new String(delimiter, 2, delimiter.length - 2, StandardCharsets.ISO_8859_1);
			do {
				line = readLine();
				if (line == null) {
					throw new EOFException("No multipart boundary found");
				}
			} while (!line.startsWith(first));
			line = line.substring(first.length());
			started = true;
		} else {
			if (current != null) {
				current.close();
			}
			line = readLine();
		}
		if (line == null || line.startsWith("--")) {
			finished = true;
			return null;
		}
		current = new PartInputStream();
		MultipartPart part = new MultipartPart(current, null);
		while ((line = readLine()) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				part.getHeaders().put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return part;
	}

	/**
	 * Makes at least n bytes available from pos; false if the input ends first.
	 */
	private boolean fill(int n) throws IOException {
		if (lim - pos >= n) {
			return true;
		}
		System.arraycopy(buf, pos, buf, 0, lim - pos);
		lim -= pos;
		pos = 0;
		while (lim < n) {
			int r = is.read(buf, lim, buf.length - lim);
			if (r < 0) {
				return false;
			}
			lim += r;
		}
		return true;
	}

	/**
	 * A line without its CRLF or LF, or null at the end of the input.
	 */
	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (!fill(1)) {
				return sb.length() == 0 ? null : sb.toString();
			}
			char c = (char) (buf[pos++] & 0xff);
			if (c == '\n') {
				int len = sb.length();
				return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
			}
			sb.append(c);
		}
	}

	private boolean delimiterAt(int p) {
		for (int i = 0; i < delimiter.length; i++) {
			if (buf[p + i] != delimiter[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The data of one part: ends right before the next delimiter, which it consumes.
	 */
	private class PartInputStream extends InputStream {
		private boolean ended;

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (ended) {
				return -1;
			}
			int n = 0;
			while (n < len) {
				if (!fill(1)) {
					throw new EOFException("Multipart data ends inside a part");
				}
				if (buf[pos] == '\r') {
					if (n > 0) {
						break;
					}
					if (!fill(delimiter.length)) {
						throw new EOFException("Multipart data ends inside a part");
					}
					if (delimiterAt(pos)) {
						pos += delimiter.length;
						ended = true;
						return -1;
					}
				}
				b[off + n++] = buf[pos++];
			}
			return n;
		}

		@Override
		public void close() throws IOException {
			byte[] skip = new byte[8192];
			while (read(skip, 0, skip.length) >= 0) {
				// skip the rest of the part
			}
		}
	}
}
