package com.garnolor.epp.core.md;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.util.EppUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Metadata of one issue attribute: its name (also the import column), label, value type and, for
 * ENUM, the allowed values. The type is STRING unless configured.
 */
public class AttributeMd {

	public enum AttributeType {
		STRING,
		INTEGER,
		FLOAT,
		DATE,
		DATETIME,
		ENUM
	}

	private String name;
	private String label;
	private AttributeType type = AttributeType.STRING;
	private String[] enumValues = new String[0];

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

	public AttributeType getType() {
		return type;
	}

	public void setType(AttributeType type) {
		this.type = type;
	}

	public String[] getEnumValues() {
		return enumValues;
	}

	public void setEnumValues(String[] enumValues) {
		this.enumValues = enumValues;
	}

	/**
	 * Checks that the issue's value of this attribute fits the type. A missing attribute or a
	 * blank value is valid.
	 */
	public boolean validateType(IIssue issue) {
		IAttributeNode node = issue.getAttribute(name);
		String value = node == null ? null : StringUtil.trimToNull(node.getValue());
		if (value == null) {
			return true;
		}
		try {
			switch (type) {
			case INTEGER:
				new BigInteger(value);
				return true;
			case FLOAT:
				new BigDecimal(value);
				return true;
			case DATE:
			case DATETIME:
				return EppUtil.parseDatetime(value) != null;
			case ENUM:
				return Arrays.asList(enumValues).contains(value);
			default:
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
