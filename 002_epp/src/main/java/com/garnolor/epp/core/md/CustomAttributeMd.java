package com.garnolor.epp.core.md;

import com.garnolor.epp.core.attributes.ICustomAttributeType;

/**
 * A custom attribute as used by one issue type: its name, the label and the type of its definition.
 */
public class CustomAttributeMd {

	private final String name;
	private final String label;
	private final ICustomAttributeType type;

	public CustomAttributeMd(String name, String label, ICustomAttributeType type) {
		this.name = name;
		this.label = label;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public ICustomAttributeType getType() {
		return type;
	}

	/**
	 * Java type of the values, taken from the attribute type.
	 */
	public Class<?> getDataType() {
		return type.getDataType();
	}
}
