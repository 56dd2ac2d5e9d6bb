/*
 * Wraps a DbIssue so that most IIssue calls pass straight to it, while history, saving and
 * attachments go through the owning DbCacheIssueDataProvider. The constructor builds the DbIssue
 * from a bean with the provider's own delegate and loads attachments at once. Before any
 * attachment operation, ensureAttachments fetches a null list from the provider. saveInternal
 * stamps the underlying bean with the time, editor, next version and master status, then hands it
 * to the provider. It turns SQL and I/O failures into unchecked exceptions.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.CustomAttribute;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueAttachment;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.internal.core.data.db.DbAttachment;
import com.garnolor.epp.internal.core.data.db.DbIssue;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueBean;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DbCacheIssue implements IIssue {
    /**
     * The wrapped issue. Its own getDelegate() exposes the bean whose id keys history lookups and
     * which saveInternal stamps and hands to the provider.
     */
    private DbIssue delegate;

    private final DbCacheIssueDataProvider provider;

    /**
     * Local attachment list that addAttachment and deleteAttachment keep in step with the
     * provider. Null means not loaded, and ensureAttachments then fills it on demand.
     */
    private List<DbAttachment> attachments;

    public DbCacheIssue(DbIssueBean ib, DbCacheIssueDataProvider provider, IAuthManager authManager) {
        this.delegate = new DbIssue(ib, provider.getDelegate(), authManager);
        this.provider = provider;
        // Loads attachments eagerly. If this yields null, the first attachment call fetches them
        // from the provider instead.
        this.attachments = this.delegate.laodAttachments();
    }

    public DbIssue getDelegate() {
        return this.delegate;
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public IAttributeNode createAttribute(String name) {
        return this.delegate.createAttribute(name);
    }

    public void removeAttribute(String name) {
        this.delegate.removeAttribute(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code both come from the wrapped DbIssue, so the two stay consistent
        // with each other.
        return this.delegate.equals(obj);
    }

    @Override
    public void executeTransition(IWfTransition transition) {
        this.delegate.executeTransition(transition);
    }

    @Override
    public DqitUser getAssignee() {
        return this.delegate.getAssignee();
    }

    @Override
    public String getAssigneeName() {
        return this.delegate.getAssigneeName();
    }

    public IAttributeNode getAttribute(String name) {
        return this.delegate.getAttribute(name);
    }

    public Map<String, IAttributeNode> getAttributeMap() {
        return this.delegate.getAttributeMap();
    }

    public DqitUser getAuthor() {
        return this.delegate.getAuthor();
    }

    public String getAuthorName() {
        return this.delegate.getAuthorName();
    }

    public Date getCreationTimestamp() {
        return this.delegate.getCreationTimestamp();
    }

    @Override
    public IWfStep getCurrentWorkflowStep() {
        return this.delegate.getCurrentWorkflowStep();
    }

    public String getEntity() {
        return this.delegate.getEntity();
    }

    @Override
    public List<IIssueState> getHistory() {
        // History is read from the provider by the bean's id, not from the wrapped issue.
        return this.provider.getHistory(delegate.getDelegate().getId());
    }

    public IIssueState getHistoryItem(long version) {
        // Looks up one stored state of this issue by its version number. That number is the one
        // saveInternal increments on each save.
        return this.provider.getHistoryItem(delegate.getDelegate().getId(), version);
    }

    @Override
    public long getId() {
        return this.delegate.getId();
    }

    @Override
    public String getInstanceId() {
        return this.delegate.getInstanceId();
    }

    @Override
    public String getLabel() {
        return this.delegate.getLabel();
    }

    public DqitUser getLastEditor() {
        return this.delegate.getLastEditor();
    }

    public String getLastEditorName() {
        return this.delegate.getLastEditorName();
    }

    public int getNumRecords() {
        return this.delegate.getNumRecords();
    }

    @Override
    public String getProblem() {
        return this.delegate.getProblem();
    }

    public int getScore() {
        return this.delegate.getScore();
    }

    @Override
    public IssueSeverity getSeverity() {
        return this.delegate.getSeverity();
    }

    public Message[] getMessages(String groupId) {
        return this.delegate.getMessages(groupId);
    }

    @Override
    public Map<String, Collection<Message>> getMessagesAsMap() {
        return this.delegate.getMessagesAsMap();
    }

    public void setMessages(String groupId, Message[] messages) {
        this.delegate.setMessages(groupId, messages);
    }

    public Collection<String> getMessageGroupIds() {
        return this.delegate.getMessageGroupIds();
    }

    public long getStatus() {
        return this.delegate.getStatus();
    }

    @Override
    public String getSystem() {
        return this.delegate.getSystem();
    }

    @Override
    public Date getLastChangeTimestamp() {
        return this.delegate.getLastChangeTimestamp();
    }

    @Override
    public IIssueType getType() {
        return this.delegate.getType();
    }

    public String getTypeId() {
        return this.delegate.getTypeId();
    }

    public void internalSetStep(IWfStep step) {
        this.delegate.internalSetStep(step);
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }

    @Override
    public void save(final String userName, final String action, final String comment) {
        // A plain save always marks the issue ACTIVE. A caller that needs another master status
        // calls saveInternal directly.
        this.saveInternal(userName, action, comment, IssueMasterStatus.ACTIVE);
    }

    public void saveInternal(final String userName, final String action, final String comment, IssueMasterStatus newStatus) {
        // All four bean fields are set before the provider writes, so they stay on the bean even
        // when the save throws. For example, a bean at version 4 is written as version 5, and a
        // later save writes 6.
        this.delegate.getDelegate().setLastChangeTimestamp(new Date());
        this.delegate.getDelegate().setLastEditorName(userName);
        this.delegate.getDelegate().setVersion(this.delegate.getDelegate().getVersion() + 1);
        this.delegate.getDelegate().setMasterStatus(newStatus);
        // SQLException comes from persisting the bean and IOException from updating the index.
        // Both are rethrown unchecked with the cause kept, so the interface method declares no
        // checked exceptions.
        try {
            this.provider.save(this.delegate.getDelegate(), action, comment);
        } catch (SQLException e) {
            throw new WrappingRuntimeException("Failed to save issue: " + e.toString(), e);
        } catch (IOException e) {
            throw new WrappingRuntimeException("failed to update index for the issue: " + e.toString(), e);
        }
    }

    @Override
    public void setAssignee(String assigneeName) {
        this.delegate.setAssignee(assigneeName);
    }

    @Override
    public void setLabel(String label) {
        this.delegate.setLabel(label);
    }

    @Override
    public void setNumRecords(int numRecords) {
        this.delegate.setNumRecords(numRecords);
    }

    @Override
    public void setProblem(String problem) {
        this.delegate.setProblem(problem);
    }

    @Override
    public void setSeverity(IssueSeverity severity) {
        this.delegate.setSeverity(severity);
    }

    @Override
    public void setScore(int score) {
        this.delegate.setScore(score);
    }

    @Override
    public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> context) {
        return this.delegate.hasPermissionFor(operation, identity, context);
    }

    public IssueMasterStatus getMasterStatus() {
        return this.delegate.getMasterStatus();
    }

    @Override
    public String getCustomAttributeValue(String name) {
        return this.delegate.getCustomAttributeValue(name);
    }

    @Override
    public void setCustomAttributeValue(String name, String value) {
        this.delegate.setCustomAttributeValue(name, value);
    }

    @Override
    public Map<String, CustomAttribute> getCustomAttributeMap() {
        return this.delegate.getCustomAttributeMap();
    }

    public Collection<CustomAttribute> getCustomAttributes() {
        return this.delegate.getCustomAttributes();
    }

    public void addAttachment(String name, long fileSize, InputStream dataStream) {
        // Makes sure the local list exists, so the appended attachment is not lost when the list
        // is loaded later.
        ensureAttachments();
        // The provider stores the data and returns the new attachment. It is appended so that
        // later lookups see it without reloading.
        this.attachments.add(this.provider.addAttachment(this.delegate, name, fileSize, dataStream));
    }

    public void deleteAttachment(IIssueAttachment attachment) {
        ensureAttachments();
        // The provider deletes only when the attachment was in the local list, so an unknown or
        // already removed one is ignored. The cast requires that any attachment passed in is a
        // DbAttachment.
        if (this.attachments.remove(attachment)) {
            this.provider.deleteAttachment((DbAttachment) attachment);
        }
    }

    public IIssueAttachment getAttachmentById(long id) {
        ensureAttachments();
        // Linear scan by id. Returns null when nothing matches, including when the list is empty.
        for (IIssueAttachment att : this.attachments) {
            if (att.getId() == id) {
                return att;
            }
        }

        return null;
    }

    public List<IIssueAttachment> getAttachments() {
        ensureAttachments();
        // A read-only view over the live list, so later add or delete calls on this issue show
        // through it.
        return Collections.unmodifiableList(this.attachments);
    }

    private void ensureAttachments() {
        if (this.attachments != null) {
            return;
        }

        // Passes this wrapper itself to the provider, which returns the list kept from then on.
        this.attachments = this.provider.getAttachments(this);
    }

    public String[] getRoles() {
        return this.delegate.getRoles();
    }

    public String getRoleString() {
        return this.delegate.getRoleString();
    }

    @Override
    public void setInstanceId(String instanceId) {
        // Sets the instance id straight on the bean instead of through the wrapped DbIssue. Like
        // the other setters, it is only persisted by a later save.
        this.delegate.getDelegate().setInstanceId(instanceId);
    }
}
