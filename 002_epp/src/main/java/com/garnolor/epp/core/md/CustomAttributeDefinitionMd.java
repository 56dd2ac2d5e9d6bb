package com.garnolor.epp.core.md;

import com.garnolor.epp.core.attributes.ICustomAttributeType;
import com.garnolor.epp.core.attributes.SecuredType;
import com.garnolor.epp.core.attributes.Text;
import com.garnolor.epp.internal.core.md.beans.CustomAttributeDefinitionBean;

/**
 * Definition of a custom attribute built from its metadata bean. The label defaults to the name
 * and the type to {@link Text}. The type is wrapped in {@link SecuredType}, so search input may
 * come encrypted or plain.
 */
public class CustomAttributeDefinitionMd {

	private final String name;
	private final String label;
	private final ICustomAttributeType attributeType;

	public CustomAttributeDefinitionMd(CustomAttributeDefinitionBean bean) {
		this.name = bean.getName();
		this.label = bean.getLabel() != null ? bean.getLabel() : bean.getName();
		this.attributeType = new SecuredType(bean.getType() != null ? bean.getType() : new Text());
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public ICustomAttributeType getAttributeType() {
		return attributeType;
	}
}
