package com.garnolor.epp.internal.core.data.db;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueAttachment;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueAttachmentBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Attachment to an issue
 * <p>
 * Attachment contents are read from a file provided by the data provider.
 *
 */
public class DbAttachment implements IIssueAttachment {

	private final DbIssueAttachmentBean bean;
	private final DbIssueDataProvider provider;
	private final IIssue issue;

	/**
	 * Creates a new attachment
	 * @param bean
	 * @param issue to atach on
	 * @param provider
	 */
	public DbAttachment(DbIssueAttachmentBean bean, IIssue issue, DbIssueDataProvider provider) {
		this.bean = bean;
		this.issue = issue;
		this.provider = provider;
	}

	@Override
	public String getFileName() {
		return bean.getName();
	}

	@Override
	public long getFileSize() {
		return bean.getSize();
	}

	@Override
	public long getId() {
		return bean.getId();
	}

	@Override
	public IIssue getIssue() {
		return issue;
	}

	@Override
	public long getIssueId() {
		// The issue id comes from the owning issue, not from the bean.
		return issue.getId();
	}

	@Override
	public InputStream openStream() throws IOException {
		// The contents live in a file located by issue id and attachment id. Each call opens a new
		// stream, and the caller must close it.
		File f = provider.getAttachmentFile(getIssueId(), getId());
		return new FileInputStream(f);
	}

	@Override
	public void overwriteWith(InputStream is, long size) throws IOException {
		provider.overwriteAttachment(this, is, size);
	}

	public DbIssueAttachmentBean getBean() {
		return bean;
	}
}
