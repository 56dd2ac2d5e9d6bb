// Stand-in for the platform's indenting XML writer (com.garnolor.dqc.commons.util.xml.IndentingXmlWriter).
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * {@link XmlWriter} that starts every tag on a new line, indented by one indent per open element;
 * an element with text keeps it and its end tag on one line.
 */
public class IndentingXmlWriter extends XmlWriter {

	public IndentingXmlWriter(OutputStream os, String encoding, String indent) throws IOException {
		super(new OutputStreamWriter(os, encoding), encoding, indent);
	}

	public IndentingXmlWriter(Writer w, String encoding, String indent) throws IOException {
		super(w, encoding, indent);
	}
}
