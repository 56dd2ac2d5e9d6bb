// Stand-in for the issue service's link of an open action (com.garnolor.mda.it.shared.to.in.ItActionLinkTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;

/**
 * An entity and the ids of its records. The ids are read as entityIds and written as entityId.
 */
public class ItActionLinkTO {
	private MdaEntityIdTO entity;
	private long[] entityIds;

	public MdaEntityIdTO getEntity() {
		return entity;
	}

	public void setEntity(MdaEntityIdTO entity) {
		this.entity = entity;
	}

	public long[] getEntityIds() {
		return entityIds;
	}

	public void setEntityId(long[] entityIds) {
		this.entityIds = entityIds;
	}
}
