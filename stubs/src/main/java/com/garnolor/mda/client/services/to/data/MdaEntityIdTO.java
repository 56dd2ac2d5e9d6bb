// Stand-in for the MDA web application's entity id (com.garnolor.mda.client.services.to.data.MdaEntityIdTO).
package com.garnolor.mda.client.services.to.data;

import com.garnolor.nme.shared.MdmEntityType;

/**
 * An MDM entity: a master entity of a layer, or an instance entity (no layer).
 */
public class MdaEntityIdTO {
	private final MdmEntityType type;
	private final String masterLayer;
	private final String name;

	public MdaEntityIdTO(MdmEntityType type, String masterLayer, String name) {
		this.type = type;
		this.masterLayer = masterLayer;
		this.name = name;
	}

	public MdmEntityType getType() {
		return type;
	}

	public String getMasterLayer() {
		return masterLayer;
	}

	public String getName() {
		return name;
	}

	/**
	 * "MASTER.layer.name" or "INSTANCE.name".
	 */
	@Override
	public String toString() {
		return type + "." + (masterLayer == null ? "" : masterLayer + ".") + name;
	}
}
