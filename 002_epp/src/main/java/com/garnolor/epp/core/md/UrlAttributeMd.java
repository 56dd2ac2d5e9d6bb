package com.garnolor.epp.core.md;

/**
 * Attribute holding a URL. The import column of the same name is copied into the issue attribute.
 */
public class UrlAttributeMd {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
