/*
 * Mutable bean for one history entry: three arrays of issue data, the status fields, and who saved
 * it, when, with which action, comment and version. Setters store values as given, except that the
 * array setters guard against null.
 */
package com.garnolor.epp.internal.core.data.xml.beans;

import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.internal.core.data.xml.XmlCustomAttr;

import java.util.Date;

/**
 * One history entry of an issue in the XML store: a snapshot of its data and workflow position,
 * with who saved it, the action and the comment. The arrays are never null.
 */
public class IssueStateBean {

	/**
	 * The three arrays start empty, and each setter turns null into an empty array, which keeps
	 * them non-null.
	 */
	private AttributeBean[] attributes = new AttributeBean[0];
	private MessageGroup[] messageGroups = new MessageGroup[0];
	private XmlCustomAttr[] customAttributes = new XmlCustomAttr[0];
	/**
	 * Unlike the arrays, masterStatus, timestamp and the strings stay null until they are set.
	 */
	private IssueMasterStatus masterStatus;
	/**
	 * status is a long and stepId an int; both, like version, start at 0.
	 */
	private long status;
	private int stepId;
	private Date timestamp;
	private String userName;
	private String comment;
	private String action;
	private long version;

	/**
	 * Returns the stored array itself, not a copy, so changing its elements changes this entry;
	 * the same holds for the other two array getters.
	 */
	public AttributeBean[] getAttributes() {
		return attributes;
	}

	public void setAttributes(AttributeBean[] attributes) {
		this.attributes = attributes == null ? new AttributeBean[0] : attributes;
	}

	public MessageGroup[] getMessageGroups() {
		return messageGroups;
	}

	public void setMessageGroups(MessageGroup[] messageGroups) {
		this.messageGroups = messageGroups == null ? new MessageGroup[0] : messageGroups;
	}

	public XmlCustomAttr[] getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(XmlCustomAttr[] customAttributes) {
		this.customAttributes = customAttributes == null ? new XmlCustomAttr[0] : customAttributes;
	}

	public IssueMasterStatus getMasterStatus() {
		return masterStatus;
	}

	public void setMasterStatus(IssueMasterStatus masterStatus) {
		this.masterStatus = masterStatus;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public int getStepId() {
		return stepId;
	}

	public void setStepId(int stepId) {
		this.stepId = stepId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
