package com.garnolor.epp.internal.core.md.beans;

import com.garnolor.epp.core.attributes.ICustomAttributeType;

/**
 * Definition of a custom attribute as read from the metadata: name, label and type. Issue types
 * refer to it by name.
 */
public class CustomAttributeDefinitionBean {

	private String name;
	private String label;
	private ICustomAttributeType type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ICustomAttributeType getType() {
		return type;
	}

	public void setType(ICustomAttributeType type) {
		this.type = type;
	}
}
