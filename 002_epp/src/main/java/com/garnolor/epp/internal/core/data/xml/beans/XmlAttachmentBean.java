package com.garnolor.epp.internal.core.data.xml.beans;

/**
 * Attachment entry of an issue in the XML store; the content is a file found by issue and
 * attachment id.
 */
public class XmlAttachmentBean {

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Copies every element; null gives an empty array.
	 */
	public static XmlAttachmentBean[] deepCopy(XmlAttachmentBean[] atts) {
		if (atts == null) {
			return new XmlAttachmentBean[0];
		}
		XmlAttachmentBean[] ret = new XmlAttachmentBean[atts.length];
		for (int i = 0; i < atts.length; i++) {
			ret[i] = new XmlAttachmentBean();
			ret[i].id = atts[i].id;
			ret[i].name = atts[i].name;
		}
		return ret;
	}
}
