/*
 * Value key for the MDA cache, pairing a numeric instance id with an action type. equals and
 * hashCode both cover the two fields, so keys built separately from the same text share one map
 * entry.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;

import java.util.Objects;

public class MdaIssueKey {

	
	private long instanceId;
	private ItIssueTypeActionId type;

	public MdaIssueKey(long instanceId, ItIssueTypeActionId type) {
		this.instanceId = instanceId;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MdaIssueKey)) {
			return false;
		}
		MdaIssueKey that = (MdaIssueKey) o;
		return instanceId == that.instanceId && Objects.equals(type, that.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(instanceId, type);
	}
	
	

}
