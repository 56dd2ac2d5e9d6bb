// Stand-in for the platform's CSV reader (com.garnolor.dqc.io.line.CSVLineProvider).
package com.garnolor.dqc.io.line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV lines. A line ends at the last character of the line separator; a CR right before it
 * is dropped, so "\n" and "\r\n" files read alike. A value that starts with the string qualifier
 * is quoted: separators and line ends inside it are kept, and the escape character followed by a
 * qualifier (or by itself) stands for that character. Only the first character of the column
 * separator, qualifier and escape is used. Empty lines are skipped.
 */
public class CSVLineProvider {

	private final int bufferSize;
	private final char lineEnd;
	private final char colSep;
	private final char quote;
	private final char escape;
	private PushbackReader reader;

	public CSVLineProvider(int bufferSize, String lineSeparator, String columnSeparator, String stringQualifier, String escapeChar) {
		this.bufferSize = bufferSize;
		this.lineEnd = lineSeparator.charAt(lineSeparator.length() - 1);
		this.colSep = columnSeparator.charAt(0);
		this.quote = stringQualifier.charAt(0);
		this.escape = escapeChar.charAt(0);
	}

	/**
	 * Starts reading the stream in the given encoding, skipping the first line if asked.
	 */
	public void open(InputStream is, String encoding, boolean skipFirst) throws IOException {
		reader = new PushbackReader(new BufferedReader(new InputStreamReader(is, encoding), bufferSize), 1);
		if (skipFirst) {
			readLine();
		}
	}

	/**
	 * The next line, or null at the end of the input.
	 */
	public ParsedLine readLine() throws IOException {
		ParsedLine pl;
		do {
			pl = parseLine();
		} while (pl != null && pl.getOriginal().isEmpty());
		return pl;
	}

	/**
	 * The fields of the next line, or null at the end of the input.
	 */
	public String[] readLineAsStrings() throws IOException {
		ParsedLine pl = readLine();
		return pl == null ? null : pl.getData();
	}

	public void close() throws IOException {
		reader.close();
	}

	private ParsedLine parseLine() throws IOException {
		int c = reader.read();
		if (c < 0) {
			return null;
		}
		StringBuilder original = new StringBuilder();
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean afterQuote = false;
		int status = 0;
		for (; ; c = reader.read()) {
			if (c < 0) {
				if (inQuotes) {
					status = 1;
				}
				break;
			}
			char ch = (char) c;
			if (inQuotes) {
				original.append(ch);
				if (ch == escape || ch == quote) {
					int next = reader.read();
					if (next >= 0 && (next == quote || next == escape) && (ch == escape)) {
						original.append((char) next);
						field.append((char) next);
						continue;
					}
					if (next >= 0) {
						reader.unread(next);
					}
					if (ch == quote) {
						inQuotes = false;
						afterQuote = true;
						continue;
					}
				}
				field.append(ch);
			} else if (ch == lineEnd) {
				break;
			} else if (ch == '\r' && peek() == lineEnd) {
				continue;
			} else {
				original.append(ch);
				if (ch == colSep) {
					fields.add(field.toString());
					field.setLength(0);
					afterQuote = false;
				} else if (ch == quote && field.length() == 0 && !afterQuote) {
					inQuotes = true;
				} else {
					if (afterQuote) {
						status = 2;
					}
					field.append(ch);
				}
			}
		}
		fields.add(field.toString());
		return new ParsedLine(status, fields.toArray(new String[0]), original.toString());
	}

	private int peek() throws IOException {
		int c = reader.read();
		if (c >= 0) {
			reader.unread(c);
		}
		return c;
	}
}
