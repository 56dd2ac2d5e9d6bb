// Stand-in for the platform's streaming XML writer (com.garnolor.dqc.commons.util.xml.XmlWriter).
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes an XML document tag by tag. The XML declaration is written on creation; the caller keeps
 * tags balanced. Null attribute values are left out and null text writes nothing.
 */
public class XmlWriter {
	private final Writer out;
	/** Indentation unit: one per open element. */
	private final String indent;
	private int depth;
	/** The open element has text, so its end tag stays on the text's line. */
	private boolean inText;

	protected XmlWriter(Writer w, String encoding, String indent) throws IOException {
		this.out = w;
		this.indent = indent;
		out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
	}

	public void startTag(String name, Map<String, String> attrs) throws IOException {
		writeTag(name, attrs, ">");
		depth++;
	}

	public void emptyTag(String name, Map<String, String> attrs) throws IOException {
		writeTag(name, attrs, "/>");
	}

	public void endTag(String name) throws IOException {
		depth--;
		if (!inText) {
			newLine();
		}
		inText = false;
		out.write("</" + name + ">");
	}

	public void text(String text) throws IOException {
		if (text != null) {
			out.write(escape(text, false));
			inText = true;
		}
	}

	/** Flushes and closes the target. */
	public void close() throws IOException {
		out.close();
	}

	private void writeTag(String name, Map<String, String> attrs, String end) throws IOException {
		newLine();
		inText = false;
		out.write("<" + name);
		if (attrs != null) {
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				if (a.getValue() != null) {
					out.write(" " + a.getKey() + "=\"" + escape(a.getValue(), true) + "\"");
				}
			}
		}
		out.write(end);
	}

	private void newLine() throws IOException {
		out.write(System.lineSeparator());
		for (int i = 0; i < depth; i++) {
			out.write(indent);
		}
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
