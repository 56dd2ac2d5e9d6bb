/*
 * Wraps one persisted issue, held as a DbIssueBean, as an IIssue. Getters read the bean, and field
 * setters write only the bean until save or saveInternal hands it to the DbIssueDataProvider;
 * attachment adds and deletes go to the provider at once. The constructor resolves the issue type
 * and current workflow step from the bean's ids, and executeTransition and internalSetStep keep
 * that step and the bean's status and step id in line. Attributes and attachments are loaded on
 * first use and cached in fields that later add and remove calls keep matched to the bean and the
 * provider.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.AttributeNode;
import com.garnolor.epp.core.data.CustomAttribute;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueAttachment;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DB-backed IIssue.
 *
 */
public class DbIssue implements IIssue {
	/**
	 * Holds every persisted field; each setter writes here, and saveInternal passes this bean to
	 * the provider.
	 */
	private final DbIssueBean delegate;
	/**
	 * Source of metadata, history and attachments, and the target of saves.
	 */
	private final DbIssueDataProvider provider;
	private final IIssueType type;
	private final IAuthManager authManager;
	/**
	 * Kept in line with the bean's status and step id by executeTransition and internalSetStep;
	 * hasPermissionFor answers false while it is null.
	 */
	private IWfStep currentWorkflowStep;

	/** Lazy-initialized map. */
	private Map<String, IAttributeNode> attributeMap;
	/** Lazy-initialized list of attachments. */
	private List<DbAttachment> attachments;

	/**
	 * Role string that getRoleString returns when the type names no roles attribute or that
	 * attribute's value is blank.
	 */
	public static final String ALL_ROLE = "reservedAllRole";

	/**
	 * Fails with IllegalStateException when the metadata provider knows no type for the bean's
	 * type id; the step is looked up in the type's workflow by the bean's numeric step id turned
	 * into a string, e.g. 7 becomes "7".
	 */
	public DbIssue(final DbIssueBean ib, final DbIssueDataProvider provider, final IAuthManager authManager) {
		delegate = ib;
		this.provider = provider;
		this.authManager = authManager;
		this.type = provider.getMetadataProvider().getIssueMetadata(ib.getTypeId());
		if (type == null) {
			throw new IllegalStateException("Cannot find definition for issue type '" + ib.getTypeId() + "'");
		}
		currentWorkflowStep = type.associatedWorkflow().getStep(Long.toString(ib.getStepId()));
	}

	/** FOR INTERNAL USE ONLY! Now. */
	public DbIssueBean getDelegate() {
		return delegate;
	}

	/**
	 * Returns the cached attachment list as it stands, which stays null until an attachment method
	 * has called ensureAttachments.
	 */
	public List<DbAttachment> laodAttachments() {
		return attachments;
	}

	@Override
	public IAttributeNode createAttribute(final String name) {
		// The map is built before the duplicate check so names already in the bean are seen; a
		// duplicate fails the assertion before the bean is touched.
		ensureAttributeMap();
		AssertUtil.assertNotNull(name, "null attribute name?");
		AssertUtil.assertFalse(attributeMap.containsKey(name), "duplicate attribute name " + name);
		final AttributeBean bean = new AttributeBean();
		bean.setName(name);
		// The new bean goes into the delegate and the cached map together, so both list the name
		// afterwards.
		delegate.addAttribute(bean);
		final AttributeNode n = new AttributeNode(bean);
		attributeMap.put(name, n);
		return n;
	}

	@Override
	public void removeAttribute(final String name) {
		ensureAttributeMap();
		// The bean is changed only when the map held the name, so removing an unknown name does
		// nothing.
		if ((attributeMap.remove(name)) != null) {
			delegate.removeAttribute(name);
		}
	}

	/**
	 * Builds the name-to-node map once from the bean's attributes; after that createAttribute and
	 * removeAttribute update map and bean together instead of rebuilding.
	 */
	private void ensureAttributeMap() {
		if (attributeMap != null) {
			return;
		}
		final Map<String, IAttributeNode> ret = new CaseInsensitiveKeyMap();
		for (final AttributeBean attr : delegate.getAttributes().values()) {
			ret.put(attr.getName(), new AttributeNode(attr));
		}
		this.attributeMap = ret;
	}

	@Override
	public void executeTransition(final IWfTransition transition) {
		// Steps are compared by identity, so the transition's origin must be the very step object
		// this issue holds, not an equal one.
		if (transition.getOrigin() != currentWorkflowStep) {
			throw new IllegalStateException(
					"Transition '" + transition.getId() + "' does not exist in the current step.");
		}
		this.currentWorkflowStep = transition.getTarget();
		// Status and step ids are parsed as ints; a non-numeric id throws NumberFormatException.
		delegate.setStatus(Integer.parseInt(currentWorkflowStep.getStatus().getId()));
		delegate.setStepId(Integer.parseInt(currentWorkflowStep.getId()));

	}

	@Override
	public DqitUser getAssignee() {
		// Resolves the stored user name through the auth manager on each call; getAuthor and
		// getLastEditor do the same.
		return EppUtil.findUser(authManager, delegate.getAssigneeName());
	}

	@Override
	public String getAssigneeName() {
		return delegate.getAssigneeName();
	}

	@Override
	public IAttributeNode getAttribute(final String name) {
		ensureAttributeMap();
		return attributeMap.get(name);
	}

	@Override
	public Map<String, IAttributeNode> getAttributeMap() {
		ensureAttributeMap();
		return attributeMap;
	}

	@Override
	public DqitUser getAuthor() {
		return EppUtil.findUser(authManager, delegate.getAuthorName());
	}

	@Override
	public String getAuthorName() {
		return delegate.getAuthorName();
	}

	@Override
	public Date getCreationTimestamp() {
		return delegate.getCreationTimestamp();
	}

	@Override
	public IWfStep getCurrentWorkflowStep() {
		return this.currentWorkflowStep;
	}

	@Override
	public String getEntity() {
		return delegate.getEntity();
	}

	@Override
	public List<IIssueState> getHistory() {
		// History is read from the provider by this issue's id on each call, not cached.
		return provider.getHistory(delegate.getId());
	}

	@Override
	public IIssueState getHistoryItem(final long version) {
		return provider.getHistoryItem(delegate.getId(), version);
	}

	@Override
	public long getId() {
		return delegate.getId();
	}

	@Override
	public String getInstanceId() {
		return delegate.getInstanceId();
	}

	@Override
	public String getLabel() {
		return delegate.getLabel();
	}

	@Override
	public DqitUser getLastEditor() {
		return EppUtil.findUser(authManager, delegate.getLastEditorName());
	}

	@Override
	public String getLastEditorName() {
		return delegate.getLastEditorName();
	}

	@Override
	public int getNumRecords() {
		return delegate.getNumRecords();
	}

	@Override
	public String getProblem() {
		return delegate.getProblem();
	}

	@Override
	public int getScore() {
		// The bean's score is narrowed to int with a cast.
		return (int) delegate.getScore();
	}

	@Override
	public IssueSeverity getSeverity() {
		// Turns the bean's stored severity back into the enum that setSeverity stored through
		// getValue.
		return IssueSeverity.valueOf(delegate.getSeverity());
	}

	@Override
	public Message[] getMessages(final String groupId) {
		final List<Message> msgs = delegate.getMessages().get(groupId);
		// A group with no messages gives an empty array, never null.
		if (msgs == null) {
			return new Message[0];
		}
		return msgs.toArray(new Message[msgs.size()]);
	}

	@Override
	public Map<String, Collection<Message>> getMessagesAsMap() {
		// Callers cannot put or remove groups through this view; changes go through setMessages.
		return Collections.unmodifiableMap(delegate.getMessages());
	}

	@Override
	public void setMessages(final String groupId, final Message[] messages) {
		// The array is copied into a new list, so later writes to the caller's array do not reach
		// the bean; the list replaces any earlier one for the group.
		final List<Message> msgs = new ArrayList<>((Arrays.asList(messages)));
		delegate.getMessages().put(groupId, msgs);
	}

	@Override
	public Collection<String> getMessageGroupIds() {
		return delegate.getMessages().keySet();
	}

	public long getStatus() {
		return delegate.getStatus();
	}

	@Override
	public String getSystem() {
		return delegate.getSystem();
	}

	@Override
	public Date getLastChangeTimestamp() {
		return delegate.getLastChangeTimestamp();
	}

	@Override
	public IIssueType getType() {
		return type;
	}

	@Override
	public String getTypeId() {
		return delegate.getTypeId();
	}

	@Override
	public void internalSetStep(final IWfStep step) {
		// The same step object means no change, so the bean is left alone; unlike
		// executeTransition, no origin check is made.
		if (currentWorkflowStep == step) {
			return;
		}

		this.currentWorkflowStep = step;
		delegate.setStatus(Integer.parseInt(currentWorkflowStep.getStatus().getId()));
		delegate.setStepId(Integer.parseInt(currentWorkflowStep.getId()));
	}

	@Override
	public void save(final String userName, final String action, final String comment) {
		saveInternal(userName, action, comment, IssueMasterStatus.ACTIVE);
	}

	@Override
	public void saveInternal(final String userName, final String action, final String comment,
	                         final IssueMasterStatus newStatus) {
		// Editor, time, version and master status are set on the bean before the write so the
		// provider saves them with this change; each save adds one to the version, e.g. 4 becomes
		// 5.
		delegate.setLastChangeTimestamp(new Date());
		delegate.setLastEditorName(userName);
		delegate.setVersion(delegate.getVersion() + 1);
		delegate.setMasterStatus(newStatus);
		try {
			provider.save(delegate, action, comment);
		} catch (SQLException e) {
			throw new WrappingRuntimeException("Failed to save issue: " + e.toString(), e);
		} catch (IOException e) {
			throw new WrappingRuntimeException("failed to update index for the issue: " + e.toString(), e);
		}
	}

	@Override
	public void setAssignee(final String assigneeName) {
		// Stores only the name; getAssignee resolves it to a user later.
		delegate.setAssigneeName(assigneeName);
	}

	@Override
	public void setLabel(final String label) {
		delegate.setLabel(label);
	}

	@Override
	public void setNumRecords(final int numRecords) {
		delegate.setNumRecords(numRecords);
	}

	@Override
	public void setProblem(final String problem) {
		delegate.setProblem(problem);
	}

	@Override
	public void setSeverity(final IssueSeverity severity) {
		delegate.setSeverity(severity.getValue());
	}

	@Override
	public void setScore(final int score) {
		delegate.setScore(score);
	}

	@Override
	public boolean hasPermissionFor(final String operation, final IIdentity identity, final Map<String, Object> params) {
		final Map<String, Object> tmp;
		// A null params map counts as empty.
		if (params == null) {
			tmp = Collections.emptyMap();
		} else {
			tmp = params;
		}
		// With no current step nobody has permission. The params are copied so "issue" can be
		// added without writing into the caller's map or the immutable empty map.
		if (this.currentWorkflowStep != null) {
			// bit weird to set "issue" parameter here.
			final Map<String, Object> otherMap = new HashMap<>(tmp);
			otherMap.put("issue", this);
			return this.currentWorkflowStep.hasPermissionFor(operation, identity, otherMap);
		}
		return false;
	}

	@Override
	public void setInstanceId(final String instanceId) {
		// ignored
	}

	@Override
	public IssueMasterStatus getMasterStatus() {
		return delegate.getMasterStatus();
	}

	@Override
	public String getCustomAttributeValue(final String name) {
		return delegate.getCustomAttributeValue(name);
	}

	@Override
	public void setCustomAttributeValue(final String name, final String value) {
		delegate.setCustomAttributeValue(name, value);
	}

	@Override
	public Map<String, CustomAttribute> getCustomAttributeMap() {
		// Built fresh on each call from the type's defined custom attributes, so values the bean
		// holds for names the type does not define are left out, and edits to the returned map do
		// not reach the issue.
		final Map<String, CustomAttribute> ret = new HashMap<>();
		for (final CustomAttributeMd md : type.getDefinedCustomAttributes()) {
			final String name = md.getName();
			ret.put(name, new CustomAttribute(name, delegate.getCustomAttributeValue(name), md));
		}
		return ret;
	}

	@Override
	public Collection<CustomAttribute> getCustomAttributes() {
		final List<CustomAttribute> ret = new ArrayList<>();
		// Same walk as getCustomAttributeMap, in the order the type returns its definitions.
		for (final CustomAttributeMd md : type.getDefinedCustomAttributes()) {
			final String name = md.getName();
			ret.add(new CustomAttribute(name, delegate.getCustomAttributeValue(name), md));
		}
		return ret;
	}

	@Override
	public void addAttachment(final String name, final long fileSize, final InputStream dataStream) throws IOException {
		// Attachments are loaded first so the provider's new attachment joins the full list; the
		// provider stores it at once, not at save.
		ensureAttachments();
		attachments.add(provider.addAttachment(this, name, fileSize, dataStream));
	}

	@Override
	public void deleteAttachment(final IIssueAttachment attachment) {
		ensureAttachments();
		// The provider deletes only what the cached list held; an attachment not in this issue's
		// list is ignored.
		if (this.attachments.remove(attachment)) {
			provider.deleteAttachment((DbAttachment) attachment);
		}
	}

	@Override
	public IIssueAttachment getAttachmentById(final long id) {
		ensureAttachments();
		// Linear scan of the cached list; null when no attachment has the id.
		for (final IIssueAttachment att : this.attachments) {
			if (att.getId() == id) {
				return att;
			}
		}
		return null;
	}

	@Override
	public List<IIssueAttachment> getAttachments() {
		ensureAttachments();
		// Read-only view of the cache; changes go through addAttachment and deleteAttachment.
		return Collections.unmodifiableList(attachments);
	}

	private void ensureAttachments() {
		if (attachments != null) {
			return;
		}

		// Loaded once from the provider and reused for the life of this object.
		this.attachments = provider.getAttachments(this);
	}

	public String[] getRoles() {
		// For example "ops, admin" gives "ops" and "admin"; with no roles set the string is
		// ALL_ROLE, giving the single role "reservedAllRole".
		final String strRoles = getRoleString();

		// The role string is split on commas, and each role is trimmed as IssueHelper trims it.
		final String[] roles = StringUtil.split(strRoles, ',');
		for (int i = 0; i < roles.length; i++) {
			roles[i] = roles[i].trim();
		}
		return roles;
	}

	public String getRoleString() {
		// The type's roles setting names the custom attribute whose value holds this issue's
		// comma-separated roles; a blank name or a blank value falls back to ALL_ROLE.
		final String rolesField = StringUtil.trimToNull(getType().getRoles());
		if (rolesField == null) {
			return ALL_ROLE;
		}

		final String strRoles = StringUtil.trimToNull(getCustomAttributeValue(rolesField));
		if (strRoles == null) {
			return ALL_ROLE;
		}

		return strRoles;
	}

}
