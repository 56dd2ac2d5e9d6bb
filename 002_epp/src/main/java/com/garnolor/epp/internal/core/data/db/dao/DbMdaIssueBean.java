package com.garnolor.epp.internal.core.data.db.dao;

/**
 * The few issue columns the MDA issue cache needs: id, entity, instance id and workflow step id.
 */
public class DbMdaIssueBean {

	private long id;
	private String entity;
	private String instanceId;
	private long stepId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public long getStepId() {
		return stepId;
	}

	public void setStepId(long stepId) {
		this.stepId = stepId;
	}
}
