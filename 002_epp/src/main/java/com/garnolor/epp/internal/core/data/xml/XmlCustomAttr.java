package com.garnolor.epp.internal.core.data.xml;

/**
 * Name and value of one custom attribute of an issue in the XML store.
 */
public class XmlCustomAttr {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Copies every element; null gives an empty array.
	 */
	public static XmlCustomAttr[] deepCopy(XmlCustomAttr[] attrs) {
		if (attrs == null) {
			return new XmlCustomAttr[0];
		}
		XmlCustomAttr[] ret = new XmlCustomAttr[attrs.length];
		for (int i = 0; i < attrs.length; i++) {
			ret[i] = new XmlCustomAttr();
			ret[i].name = attrs[i].name;
			ret[i].value = attrs[i].value;
		}
		return ret;
	}
}
