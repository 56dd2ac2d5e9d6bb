/*
 * Holds one issue's fields together with its attribute tree, message groups, custom attributes,
 * attachments and a history of past states. copyFrom and createCopy duplicate an issue,
 * deep-copying the nested collections through each type's deepCopy. recordCurrentState appends a
 * deep snapshot of the changeable parts to the history. The attribute and history lists are
 * exposed as fresh arrays, while the message group, custom attribute and attachment arrays are
 * returned and stored as they are.
 */
package com.garnolor.epp.internal.core.data.xml.beans;

import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.internal.core.data.xml.XmlCustomAttr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IssueBean
{
    private long id;
    private long version = 0;
    private long status;
    private IssueMasterStatus masterStatus = IssueMasterStatus.ACTIVE;
    private int stepId;
    private String typeId;
    private IssueSeverity severity;
    private String authorName;
    private String assigneeName;
    private String lastEditorName;

    private String system;
    private String entity;
    private String instanceId;
    private String label;
    private String problem;
    private Date timestamp;
    private Date creationTimestamp;
    private List<AttributeBean> attributes = new ArrayList<AttributeBean>();
    private List<IssueStateBean> history = new ArrayList<IssueStateBean>();
    private int score = 0;
    /**
     * Starts at 1, not 0, so a new issue counts one record.
     */
    private int numRecords = 1;
    /**
     * These three arrays start empty rather than null, so loops over them work on a newly built
     * bean.
     */
    private MessageGroup[] messageGroups = new MessageGroup[0];
    private XmlCustomAttr[] customAttributes = new XmlCustomAttr[0];
    private XmlAttachmentBean[] attachments = new XmlAttachmentBean[0];


    /**
     * The copy shares no attribute, group, custom attribute or attachment objects with this bean,
     * but its history starts empty because copyFrom does not copy history.
     */
    public IssueBean createCopy()
    {
        IssueBean ret = new IssueBean();
        ret.copyFrom(this);
        return ret;
    }

    /**
     * Deep copies keep later edits to attributes, groups or custom attributes from changing the
     * saved state. The snapshot stores whatever lastEditorName, timestamp and version hold at the
     * moment of the call.
     */
    public void recordCurrentState(String action, String comment)
    {
        IssueStateBean state = new IssueStateBean();
        state.setAttributes(AttributeBean.deepCopy(getAttributes()));
        state.setMessageGroups(MessageGroup.deepCopy(getMessageGroups()));
        state.setCustomAttributes(XmlCustomAttr.deepCopy(getCustomAttributes()));
        state.setMasterStatus(masterStatus);
        state.setStatus(status);
        state.setStepId(stepId);
        state.setTimestamp(timestamp);
        state.setUserName(lastEditorName);
        state.setComment(comment);
        state.setAction(action);
        state.setVersion(version);
        history.add(state);
    }

    /**
     * Overwrites every field except history with the source's values. The attribute list becomes a
     * new list, so the list held before is dropped.
     */
    public void copyFrom(IssueBean bean)
    {
        id = bean.getId();
        typeId = bean.getTypeId();
        status = bean.getStatus();
        masterStatus = bean.getMasterStatus();
        stepId = bean.getStepId();
        severity = bean.getSeverity();
        system = bean.getSystem();
        entity = bean.getEntity();
        label = bean.getLabel();
        problem = bean.getProblem();
        timestamp = bean.getTimestamp();
        // Reads the field directly rather than calling getAttributes, because the array overload
        // of deepCopy would return an array, not the list this field holds.
        attributes = AttributeBean.deepCopy(bean.attributes);
        messageGroups = MessageGroup.deepCopy(bean.getMessageGroups());
        version = bean.getVersion();
        numRecords = bean.getNumRecords();
        score = bean.getScore();
        instanceId = bean.getInstanceId();
        authorName = bean.getAuthorName();
        assigneeName = bean.getAssigneeName();
        lastEditorName = bean.getLastEditorName();
        creationTimestamp = bean.getCreationTimestamp();
        customAttributes = XmlCustomAttr.deepCopy(bean.getCustomAttributes());
        attachments = XmlAttachmentBean.deepCopy(bean.getAttachments());
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public IssueSeverity getSeverity()
    {
        return severity;
    }

    public void setSeverity(IssueSeverity severity)
    {
        this.severity = severity;
    }

    public String getSystem()
    {
        return system;
    }

    public void setSystem(String system)
    {
        this.system = system;
    }

    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getProblem()
    {
        return problem;
    }

    public void setProblem(String problem)
    {
        this.problem = problem;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getStatus()
    {
        return status;
    }

    public void setStatus(long status)
    {
        this.status = status;
    }

    public AttributeBean[] getAttributes()
    {
        // Builds a new array on each call; changing the array does not touch the bean, though the
        // beans inside it are shared.
        return attributes.toArray(new AttributeBean[attributes.size()]);
    }

    public void setAttributes(AttributeBean[] attributes)
    {
        // The list is emptied first, so passing null clears all attributes.
        this.attributes.clear();
        if(attributes == null)
        {
            return;
        }
        this.attributes.addAll(Arrays.asList(attributes));
    }

    public String getTypeId()
    {
        return typeId;
    }

    public void setTypeId(String typeId)
    {
        this.typeId = typeId;
    }

    public void setHistory(IssueStateBean[] historyArr)
    {
        // Replaces the history rather than appending to it; null leaves the history empty.
        this.history.clear();
        if(historyArr != null)
        {
            history.addAll(Arrays.asList(historyArr));
        }
    }

    public IssueStateBean[] getHistory()
    {
        return history.toArray(new IssueStateBean[history.size()]);
    }

    public long getVersion()
    {
        return version;
    }

    public void setVersion(long version)
    {
        this.version = version;
    }

    public void addAttribute(AttributeBean bean)
    {
        attributes.add(bean);
    }

    /**
     * Removes only the first attribute whose name equals the given one, matching case exactly.
     * Returning right after the removal ends the loop before the iterator is used again. A null
     * name throws.
     */
    public void removeAttribute(String name)
    {
        for(AttributeBean bean: attributes)
        {
            if(name.equals(bean.getName()))
            {
                attributes.remove(bean);
                return;
            }
        }
    }

    public int getScore()
    {
        return score;
    }

    public void setScore(int score)
    {
        this.score = score;
    }

    public int getNumRecords()
    {
        return numRecords;
    }

    public void setNumRecords(int numRecords)
    {
        this.numRecords = numRecords;
    }

    public int getStepId()
    {
        return stepId;
    }

    public void setStepId(int stepId)
    {
        this.stepId = stepId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getAuthorName()
    {
        return authorName;
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    public String getAssigneeName()
    {
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName)
    {
        this.assigneeName = assigneeName;
    }

    public String getLastEditorName()
    {
        return lastEditorName;
    }

    public void setLastEditorName(String lastEditorName)
    {
        this.lastEditorName = lastEditorName;
    }

    public Date getCreationTimestamp()
    {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Date creationTimestamp)
    {
        this.creationTimestamp = creationTimestamp;
    }

    public IssueMasterStatus getMasterStatus()
    {
        return masterStatus;
    }

    public void setMasterStatus(IssueMasterStatus masterState)
    {
        this.masterStatus = masterState;
    }

    public MessageGroup[] getMessageGroups()
    {
        // Returns the stored array itself, so writes into it change this bean.
        return messageGroups;
    }

    public void setMessageGroups(MessageGroup[] messageGroups)
    {
        // Null is swapped for an empty array, so this setter never leaves the field null.
        if(messageGroups == null)
        {
            messageGroups = new MessageGroup[0];
        }
        this.messageGroups = messageGroups;
    }

    public XmlCustomAttr[] getCustomAttributes()
    {
        return customAttributes;
    }

    public void setCustomAttributes(XmlCustomAttr[] customAttributes)
    {
        this.customAttributes = customAttributes;
    }

    /**
     * Matches names ignoring case and returns the value of the first match; a null name or no
     * match gives null.
     */
    public String getCustomAttributeValue(String name)
    {
        if(name == null)
        {
            return null;
        }
        for(XmlCustomAttr att: customAttributes)
        {
            if(name.equalsIgnoreCase(att.getName()))
            {
                return att.getValue();
            }
        }
        return null;
    }

    /**
     * Finds an existing custom attribute by name, ignoring case, or creates one with no value set.
     * A new one goes in front: with two present, the array grows to three, the old ones move to
     * indexes 1 and 2, and the new one sits at 0. The returned object is the stored one, so
     * setting its value updates the issue.
     */
    public XmlCustomAttr ensureCustomAttribute(String name)
    {
        for(XmlCustomAttr att: customAttributes)
        {
            if(name.equalsIgnoreCase(att.getName()))
            {
                return att;
            }
        }
        XmlCustomAttr[] newAtt = new XmlCustomAttr[customAttributes.length+1];
        System.arraycopy(customAttributes, 0, newAtt, 1, customAttributes.length);
        XmlCustomAttr att = new XmlCustomAttr();
        att.setName(name);
        newAtt[0] = att;
        customAttributes = newAtt;
        return att;
    }

    public XmlAttachmentBean[] getAttachments()
    {
        return attachments;
    }

    public void setAttachments(XmlAttachmentBean[] attachments)
    {
        // Stored as given, without the null replacement that setMessageGroups applies.
        this.attachments = attachments;
    }
}
