package com.garnolor.epp.internal.core.md.beans;

/**
 * A source system known to the metadata.
 */
public class SystemBean {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
