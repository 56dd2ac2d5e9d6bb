// Stand-in for the platform's DOM helpers (com.garnolor.dqc.commons.util.xml.XmlDomUtil).
package com.garnolor.dqc.commons.util.xml;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * DOM helpers.
 */
public class XmlDomUtil {

	/**
	 * Parses the whole stream (which is closed afterwards) and returns the document's root element.
	 */
	public static Element createRootElementFromStream(InputStream is) throws IOException, SAXException {
		try (InputStream in = is) {
			return newBuilder().parse(in).getDocumentElement();
		}
	}

	/** A new document holding only an empty root element named rootName; returns that element. */
	public static Element createSingleElementDocument(String rootName) {
		Document doc = newBuilder().newDocument();
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		return root;
	}

	private static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new WrappingRuntimeException(e);
		}
	}
}
