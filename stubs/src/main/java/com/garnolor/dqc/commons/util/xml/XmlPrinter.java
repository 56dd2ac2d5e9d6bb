// Stand-in for the platform's DOM serializer (com.garnolor.dqc.commons.util.xml.XmlPrinter).
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes DOM elements as XML documents.
 */
public class XmlPrinter {

	/**
	 * Writes root and its content, with an XML declaration, in the given encoding; indent puts
	 * every element on its own line, indented by two spaces per level.
	 */
	public static void write(Element root, String encoding, OutputStream os, boolean indent) throws IOException {
		try {
			// the declaration is written here, as the JDK transformer puts no line break after it
			os.write(("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + System.lineSeparator()).getBytes(encoding));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(root), new StreamResult(os));
		} catch (TransformerException e) {
			throw new IOException("Cannot write XML: " + e.getMessage(), e);
		}
	}
}
