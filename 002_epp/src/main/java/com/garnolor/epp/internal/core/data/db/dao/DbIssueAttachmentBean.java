package com.garnolor.epp.internal.core.data.db.dao;

/**
 * One row of the attachment table: attachment id, owning issue id, file name and size in bytes.
 */
public class DbIssueAttachmentBean {

	private long id;
	private long issueId;
	private String name;
	private long size;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getIssueId() {
		return issueId;
	}

	public void setIssueId(long issueId) {
		this.issueId = issueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
