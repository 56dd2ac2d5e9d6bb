package com.garnolor.epp.internal.workflow.beans;

/**
 * Raw status definition; id and label are both required. The id must be a decimal number, since
 * the issue stores keep it as one.
 */
public class StatusBean {
	private String id;
	private String label;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
