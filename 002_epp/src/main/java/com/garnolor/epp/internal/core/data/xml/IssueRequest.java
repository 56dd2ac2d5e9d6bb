/*
 * Value key naming one requested issue by system, entity and instance id, fit for use in hash sets
 * and maps.
 */
package com.garnolor.epp.internal.core.data.xml;

import java.util.Objects;

/**
 * A requested (system, entity, instanceId) triple; equal when all three are equal.
 */
class IssueRequest {

	private final String system;
	private final String entity;
	private final String instanceId;

	IssueRequest(String system, String entity, String instanceId) {
		this.system = system;
		this.entity = entity;
		this.instanceId = instanceId;
	}

	public String getSystem() {
		return system;
	}

	public String getEntity() {
		return entity;
	}

	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public boolean equals(Object o) {
		// Null, or an object of another type, is never equal; null fields compare equal to null
		// fields.
		if (!(o instanceof IssueRequest)) {
			return false;
		}
		IssueRequest r = (IssueRequest) o;
		return Objects.equals(system, r.system) && Objects.equals(entity, r.entity) && Objects.equals(instanceId, r.instanceId);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal requests share a hash.
		return Objects.hash(system, entity, instanceId);
	}
}
