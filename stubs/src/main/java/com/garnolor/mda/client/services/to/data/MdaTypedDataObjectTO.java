// Stand-in for the MDA web application's typed value (com.garnolor.mda.client.services.to.data.MdaTypedDataObjectTO).
package com.garnolor.mda.client.services.to.data;

/**
 * A table value with its type. The stand-in keeps the value.
 */
public class MdaTypedDataObjectTO {
	private final Object value;

	private MdaTypedDataObjectTO(Object value) {
		this.value = value;
	}

	public static MdaTypedDataObjectTO objectTo(Object value, MdaDataTypeTO type) {
		return new MdaTypedDataObjectTO(value);
	}

	public Object toObject() {
		return value;
	}
}
