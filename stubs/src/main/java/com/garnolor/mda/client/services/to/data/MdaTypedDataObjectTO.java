// Stand-in for the MDA web application's typed value (com.garnolor.mda.client.services.to.data.MdaTypedDataObjectTO).
package com.garnolor.mda.client.services.to.data;

/**
 * A table value with its type.
 */
public class MdaTypedDataObjectTO {
	private final Object value;
	private final MdaDataTypeTO type;

	private MdaTypedDataObjectTO(Object value, MdaDataTypeTO type) {
		this.value = value;
		this.type = type;
	}

	public static MdaTypedDataObjectTO objectTo(Object value, MdaDataTypeTO type) {
		return new MdaTypedDataObjectTO(value, type);
	}

	public Object toObject() {
		return value;
	}

	public MdaDataTypeTO getType() {
		return type;
	}
}
