/*
 * Presents one issue record from the xml repository to callers and keeps edits apart from the
 * stored record until they are saved. Setters and attachment changes work on delegate, a copy of
 * the stored IssueBean. saveInternal stamps that copy, copies it back into src, records a history
 * state and marks the provider dirty. History reads come from src, so they show only saved states,
 * while the other getters read delegate and include unsaved edits. The workflow step is kept both
 * as an object and as numeric status and step ids on delegate.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.io.commons.FsUtil;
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
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;
import com.garnolor.epp.internal.core.data.xml.beans.IssueBean;
import com.garnolor.epp.internal.core.data.xml.beans.IssueStateBean;
import com.garnolor.epp.internal.core.data.xml.beans.MessageGroup;
import com.garnolor.epp.internal.core.data.xml.beans.XmlAttachmentBean;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of IIssue that is backed by an xml file.
 */
public class XmlIssue implements IIssue {
    /**
     * Working copy that receives every edit; it reaches src only in saveInternal.
     */
    private IssueBean delegate;
    /**
     * Stored bean owned by the provider; history and the saved state live here.
     */
    private IssueBean src;
    private XmlDataProvider prov;

    private final IIssueType type;

    /**
     * Built lazily from delegate's attribute beans and cached, and after that kept in step by
     * createAttribute and removeAttribute.
     */
    private Map<String, IAttributeNode> attributeMap;
    private IWfStep currentWorkflowStep;

    private IAuthManager authManager;

    public XmlIssue(IssueBean src, XmlDataProvider prov, IIssueType type, IAuthManager authManager) {
        this.src = src;
        this.prov = prov;
        this.type = type;
        delegate = src.createCopy();

        this.authManager = authManager;

        // The bean stores the step id as a number, so the workflow is asked for the step under its
        // decimal string form, for example 3 becomes "3".
        currentWorkflowStep = type.associatedWorkflow().getStep(Integer.toString(src.getStepId()));
    }

    @Override
    public void save(String userName, String action, String comment) {
        saveInternal(userName, action, comment, IssueMasterStatus.ACTIVE);
    }

    @Override
    public List<IIssueAttachment> getAttachments() {
        List<IIssueAttachment> ret = new ArrayList<IIssueAttachment>();
        for(XmlAttachmentBean att : delegate.getAttachments()) {
            ret.add(new XmlAttachment(att, this, prov));
        }
        return ret;
    }

    @Override
    public IIssueAttachment getAttachmentById(long id) {
        for(XmlAttachmentBean att : delegate.getAttachments()) {
            if(id == att.getId()) {
                return new XmlAttachment(att, this, prov);
            }
        }
        return null;
    }

    /**
     * Copies data from given stream <code>dataStream</code> to persistent attachment storage file.
     */
    @Override
    public void addAttachment(String name, long fileSize, InputStream dataStream) throws IOException {
        // The id comes from the provider and names the attachment file before any bean records it.
        long attId = prov.nextId();
        File tgt = prov.getAttachmentFile(getId(), attId);
        // The data is written to disk first; if the copy throws, the stream is still closed, the
        // exception propagates and no bean is added.
        FileOutputStream fos = new FileOutputStream(tgt);
        try {
            FsUtil.copy(dataStream, fos);
        } finally {
            fos.close();
        }

        // The bean array is copied into a list because a new entry cannot be added to an array in
        // place.
        List<XmlAttachmentBean> atts = new ArrayList<XmlAttachmentBean>();
        atts.addAll(Arrays.asList(delegate.getAttachments()));

        XmlAttachmentBean newAtt = new XmlAttachmentBean();
        newAtt.setId(attId);
        newAtt.setName(name);
        atts.add(newAtt);
        // Only delegate gets the new bean, so the file exists on disk before a later save records
        // the attachment in src.
        delegate.setAttachments(atts.toArray(new XmlAttachmentBean[atts.size()]));
    }

    /**
     * Deletes the actual attachment file.
     */
    @Override
    public void deleteAttachment(IIssueAttachment attachment) {
        long id = attachment.getId();
        List<XmlAttachmentBean> atts = new ArrayList<XmlAttachmentBean>();
        // Keeps every bean whose id differs and deletes the file of each bean that matches; an
        // unknown id leaves the list as it was.
        for(XmlAttachmentBean att : delegate.getAttachments()) {
            if(id != att.getId()) {
                atts.add(att);
                continue;
            }
            File tgt = prov.getAttachmentFile(getId(), att.getId());
            if(tgt.isFile()) {
                FsUtil.safeDelete(tgt);
            }
        }
        // The file is already gone at this point, but src still lists the attachment until the
        // issue is saved.
        delegate.setAttachments(atts.toArray(new XmlAttachmentBean[atts.size()]));
    }

    /**
     * Persists new state of this issue in the repo.
     */
    @Override
    public void saveInternal(String userName, String action, String comment, IssueMasterStatus newState) {
        // Each save sets a new timestamp and raises the version by one, so a record at version 4
        // becomes version 5 and its history gains a state for version 5.
        delegate.setTimestamp(new Date());
        delegate.setVersion(delegate.getVersion() + 1L);
        delegate.setLastEditorName(userName);
        delegate.setMasterStatus(newState);
        // The copy into src must come first, because recordCurrentState snapshots src, and the
        // provider is marked dirty only after that.
        src.copyFrom(delegate);
        src.recordCurrentState(action, comment);
        prov.markDirty();
    }

    @Override
    public String getEntity() {
        return delegate.getEntity();
    }

    @Override
    public long getId() {
        return delegate.getId();
    }

    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    @Override
    public String getProblem() {
        return delegate.getProblem();
    }

    @Override
    public IssueSeverity getSeverity() {
        return delegate.getSeverity();
    }

    @Override
    public String getSystem() {
        return delegate.getSystem();
    }

    @Override
    public Date getLastChangeTimestamp() {
        return delegate.getTimestamp();
    }

    public long getStatus() {
        return delegate.getStatus();
    }

    @Override
    public void executeTransition(IWfTransition transition) {
        // Steps are compared by identity, so the transition must start from the same step object
        // this issue holds.
        if(transition.getOrigin() != this.currentWorkflowStep) {
            throw new IllegalStateException("Transition '" + transition.getId() + "' does not exist in the current step.");
        }

        currentWorkflowStep = transition.getTarget();
        // Status and step ids are stored as numbers, so a target step with id "3" and status id
        // "20" sets stepId 3 and status 20; non-numeric ids make parseInt throw.
        delegate.setStatus(Integer.parseInt(currentWorkflowStep.getStatus().getId()));
        delegate.setStepId(Integer.parseInt(currentWorkflowStep.getId()));

    }
    
    @Override
    public void internalSetStep(IWfStep step) {
        // Unlike executeTransition this checks no transition, and the step must not be null
        // because its status and id are read below.
        if (this.currentWorkflowStep == step) {
            return;
        }
        
        this.currentWorkflowStep = step;
        delegate.setStatus(Integer.parseInt(currentWorkflowStep.getStatus().getId()));
        delegate.setStepId(Integer.parseInt(currentWorkflowStep.getId()));
    }

    @Override
    public IAttributeNode getAttribute(String name) {
        ensureAttributeMap();
        return attributeMap.get(name);
    }

    @Override
    public Map<String, IAttributeNode> getAttributeMap() {
        ensureAttributeMap();
        return attributeMap;
    }

    /**
     * Only the first call builds the map, so later edits to delegate's attribute beans that bypass
     * createAttribute or removeAttribute do not show in it.
     */
    private void ensureAttributeMap() {
        if(attributeMap != null) {
            return;
        }
        Map<String, IAttributeNode> ret = new CaseInsensitiveKeyMap();
        for(AttributeBean attr : delegate.getAttributes()) {
            ret.put(attr.getName(), new AttributeNode(attr));
        }
        attributeMap = ret;
    }

    @Override
    public IAttributeNode createAttribute(String name) {
        ensureAttributeMap();
        AssertUtil.assertNotNull(name, "null attribute name?");
        // The duplicate check relies on the cached map, so the map must be built before the bean
        // is added.
        AssertUtil.assertFalse(attributeMap.containsKey(name), "duplicate attribute name " + name);
        AttributeBean bean = new AttributeBean();
        bean.setName(name);
        // The bean goes into delegate and the node into the map, so both hold the same attribute.
        delegate.addAttribute(bean);
        AttributeNode n = new AttributeNode(bean);
        attributeMap.put(name, n);
        return n;
    }

    @Override
    public void removeAttribute(String name) {
        ensureAttributeMap();
        // The bean is removed only when the map held the name, so removing an unknown name changes
        // nothing.
        if (attributeMap.remove(name) != null) {
            delegate.removeAttribute(name);
        }
    }
    
    @Override
    public Message[] getMessages(String groupId) {
        if (groupId == null) {
            return new Message[0];
        }

        // Returns the first group whose type matches; a null or unmatched id yields an empty array
        // rather than null.
        for (MessageGroup grp : delegate.getMessageGroups()) {
            if (groupId.equals(grp.getType())) {
                return grp.getMessages();
            }
        }

        return new Message[0];
    }

    @Override
    public void setMessages(String groupId, Message[] messages) {
        final MessageGroup[] oldGroups = delegate.getMessageGroups();

        // The first group of the same type has its messages replaced in place on delegate.
        for (MessageGroup grp : oldGroups) {
            if (groupId.equals(grp.getType())) {
                grp.setMessages(messages);
                return; // managed to fit the messages to an existing group
            }
        }

        // No matching group was found, so we'll create one
        MessageGroup newGroup = new MessageGroup();
        // Without a matching group, a new one is appended after the old groups in a copied array
        // that is one element longer.
        newGroup.setType(groupId);
        newGroup.setMessages(messages);

        final MessageGroup[] newGroups = new MessageGroup[oldGroups.length + 1];
        System.arraycopy(oldGroups, 0, newGroups, 0, oldGroups.length);
        newGroups[newGroups.length - 1] = newGroup;

        delegate.setMessageGroups(newGroups);
    }

    @Override
    public Collection<String> getMessageGroupIds() {
        // A LinkedHashSet keeps the groups' order and lists a type that repeats only once.
        Set<String> ret = new LinkedHashSet<>();
        for (MessageGroup grp : delegate.getMessageGroups()) {
            ret.add(grp.getType());
        }
        return ret;
    }

    @Override
    public Map<String, Collection<Message>> getMessagesAsMap() {
        // If two groups share a type, the later one overwrites the earlier one here, while
        // getMessages returns the first.
        Map<String, Collection<Message>> ret = new HashMap<>();
        for (MessageGroup grp : delegate.getMessageGroups()) {
            ret.put(grp.getType(), Arrays.asList(grp.getMessages()));
        }
        return ret;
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
    public List<IIssueState> getHistory() {
        // Read from src, so the list holds only saved states, each wrapped in a new XmlIssueState
        // on every call.
        final IssueStateBean[] hist = src.getHistory();

        List<IIssueState> ret = new ArrayList<>(hist.length);
        for (IssueStateBean stateBean : hist) {
            ret.add(new XmlIssueState(stateBean, prov, authManager));
        }

        return ret;
    }

    @Override
    public int getNumRecords() {
        return delegate.getNumRecords();
    }

    @Override
    public void setNumRecords(int numRecords) {
        delegate.setNumRecords(numRecords);
    }

    @Override
    public int getScore() {
        return delegate.getScore();
    }

    @Override
    public String getInstanceId() {
        return delegate.getInstanceId();
    }

    @Override
    public IWfStep getCurrentWorkflowStep() {
        return currentWorkflowStep;
    }

    @Override
    public DqitUser getAssignee() {
        return EppUtil.findUser(authManager, delegate.getAssigneeName());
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
    public String getAssigneeName() {
        return delegate.getAssigneeName();
    }

    @Override
    public Date getCreationTimestamp() {
        return delegate.getCreationTimestamp();
    }

    @Override
    public IIssueState getHistoryItem(long version) {
        // Linear search by version; returns null when no saved state has that version.
        for (IssueStateBean stateBean : src.getHistory()) {
            if(version == stateBean.getVersion()) {
                return new XmlIssueState(stateBean, prov, authManager);
            }
        }
        return null;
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
    public void setAssignee(String assigneeName) {
        delegate.setAssigneeName(assigneeName);
        // The provider is marked dirty right away, but the new name reaches src only on the next
        // save.
        prov.markDirty();
    }

    @Override
    public void setLabel(String label) {
        delegate.setLabel(label);
    }

    @Override
    public void setProblem(String problem) {
        delegate.setProblem(problem);
    }

    @Override
    public void setSeverity(IssueSeverity severity) {
        delegate.setSeverity(severity);
    }

    @Override
    public void setScore(int score) {
        delegate.setScore(score);
    }

    @Override
    public void setInstanceId(String instanceId) {
        // this does nothing in XML implementation
    }

    @Override
    public String getCustomAttributeValue(String name) {
        return delegate.getCustomAttributeValue(name);
    }

    @Override
    public void setCustomAttributeValue(String name, String value) {
        delegate.ensureCustomAttribute(name).setValue(value);
    }

    @Override
    public Collection<CustomAttribute> getCustomAttributes() {
        List<CustomAttribute> ret = new ArrayList<CustomAttribute>();
        // One entry for each custom attribute defined by the issue type, with its value read from
        // delegate.
        for (CustomAttributeMd md : type.getDefinedCustomAttributes()) {
            String name = md.getName();
            ret.add(new CustomAttribute(name, getCustomAttributeValue(name), md));
        }
        return ret;
    }

    @Override
    public Map<String,CustomAttribute> getCustomAttributeMap() {
        Map<String, CustomAttribute> ret = new HashMap<String, CustomAttribute>();
        for (CustomAttributeMd md : type.getDefinedCustomAttributes()) {
            String name = md.getName();
            ret.put(name, new CustomAttribute(name, getCustomAttributeValue(name), md));
        }
        return ret;
    }

    @Override
    public boolean hasPermissionFor(String operation, IIdentity identity, Map<String, Object> params) {
        // Both the substituted empty map and the caller's map are copied below, so the caller's
        // map is never changed by adding the issue entry.
        if(params == null) {
            params = Collections.emptyMap();
        }
        // When the issue has no current workflow step, every permission is denied.
        if(currentWorkflowStep != null) {
            params = new HashMap<String, Object>(params);
            params.put("issue", this);
            return currentWorkflowStep.hasPermissionFor(operation, identity, params);
        } else {
            return false;
        }
    }
    
    @Override
    public IssueMasterStatus getMasterStatus() {
        return delegate.getMasterStatus();
    }
}
