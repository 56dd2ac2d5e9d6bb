// Stand-in for the platform's parsed CSV line (com.garnolor.dqc.io.line.ParsedLine).
package com.garnolor.dqc.io.line;

/**
 * One line read by CSVLineProvider: status 0 when it parsed cleanly, its fields and its raw text.
 */
public class ParsedLine {

	private final int status;
	private final String[] data;
	private final String original;

	ParsedLine(int status, String[] data, String original) {
		this.status = status;
		this.data = data;
		this.original = original;
	}

	/**
	 * 0 = OK, 1 = a quoted value is not closed, 2 = text follows a closing quote.
	 */
	public int getStatus() {
		return status;
	}

	public String getStatusAsText() {
		return status == 0 ? "OK" : status == 1 ? "Quoted value is not closed" : "Text after a closing quote";
	}

	public String[] getData() {
		return data;
	}

	/**
	 * The line as read, without its line separator.
	 */
	public String getOriginal() {
		return original;
	}
}
