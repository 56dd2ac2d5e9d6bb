package com.garnolor.epp.internal.workflow.beans;

import com.garnolor.epp.internal.core.md.beans.PermissionConstraintsBean;

/**
 * Raw step definition: a numeric id, the id of its status and optional security constraints. The
 * constraints getter never returns null.
 */
public class StepBean {
	private String id;
	private String statusId;
	private PermissionConstraintsBean[] securityConstraints = new PermissionConstraintsBean[0];

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public PermissionConstraintsBean[] getSecurityConstraints() {
		return securityConstraints;
	}

	public void setSecurityConstraints(PermissionConstraintsBean[] sc) {
		this.securityConstraints = sc == null ? new PermissionConstraintsBean[0] : sc;
	}
}
