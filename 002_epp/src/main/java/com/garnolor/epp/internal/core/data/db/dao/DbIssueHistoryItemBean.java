/*
 * Captures a snapshot of an issue as one history entry. The copying constructor takes the issue's
 * id, version, statuses, severity, label, problem, score, record count and last editor, adds the
 * caller's action and comment, and copies the three maps. writeData/loadData and
 * writeCustomAttrs/loadCustomAttrs make the same sequence of Serialize calls as the issue bean's
 * methods. The no-argument constructor leaves every field unset, to be filled from storage through
 * the setters and load methods.
 */
package com.garnolor.epp.internal.core.data.db.dao;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DbIssueHistoryItemBean
{
    private long issueId;
    private long version;
    /**
     * Has no default here, unlike the issue bean, so the no-argument constructor leaves it null.
     */
    private IssueMasterStatus masterStatus;
    private long status;
    private long stepId;
    private int severity;

    /**
     * Taken from the issue's last editor, not from its author or assignee.
     */
    private String userName;
    private String label;
    private String problem;

    private String action;
    /**
     * Set from the issue's last change timestamp, not from the current time.
     */
    private Date actionTimestamp;

    private double score;
    private int numRecords;

    private String comment;

    private final Map<String, AttributeBean> attributes = new LinkedHashMap<>();
    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private final Map<String, String> customAttrs = new LinkedHashMap<>();

    /**
     * Calls getAttributes on the issue, so an issue whose loaded flag is false makes this
     * constructor throw IllegalStateException. putAll copies the entries but not the values, so
     * the AttributeBean objects and message lists are shared with the issue and later changes to
     * them show in both. Type id, system, entity, instance id, author, assignee and creation
     * timestamp are not part of the snapshot.
     */
    public DbIssueHistoryItemBean(DbIssueBean issue, String action, String comment)
    {
        this.issueId = issue.getId();
        // The issue's int version widens to long here.
        this.version = issue.getVersion();
        this.masterStatus = issue.getMasterStatus();
        this.status = issue.getStatus();
        this.stepId = issue.getStepId();
        this.severity = issue.getSeverity();
        this.userName = issue.getLastEditorName();
        this.label = issue.getLabel();
        this.problem = issue.getProblem();
        this.action = action;
        this.actionTimestamp = issue.getLastChangeTimestamp();
        this.score = issue.getScore();
        this.numRecords = issue.getNumRecords();
        this.comment = comment;

        attributes.putAll(issue.getAttributes());
        messages.putAll(issue.getMessages());
        customAttrs.putAll(issue.getCustomAttributes());
    }
    public DbIssueHistoryItemBean()
    {
    }

    
    
    public Map<String, AttributeBean> getAttributes()
    {
        return attributes;
    }

    public Map<String, List<Message>> getMessages()
    {
        return messages;
    }
    
    /**
     * Attribute count and attributes first, then the group count and, for each group, its name,
     * message count and messages; loadData reads in exactly this order.
     */
    public void writeData(OutputStream os) throws IOException
    {
        Serialize.serializeInteger(attributes.size(), os);

        for(AttributeBean attr : attributes.values())
        {
            attr.writeTo(os);
        }

        Serialize.serializeInteger(messages.size(), os);

        for(Entry<String, List<Message>> ent : messages.entrySet())
        {
            Serialize.serializeString(ent.getKey(), os);
            Serialize.serializeInteger(ent.getValue().size(), os);

            for(Message m : ent.getValue())
            {
                m.writeTo(os);
            }
        }

    }

    /**
     * Unlike the issue bean there is no null check here, and the stream is left open for the
     * caller to close.
     */
    public void loadData(InputStream is) throws IOException
    {
        messages.clear();
        attributes.clear();

        int count = Serialize.deserializeInteger(is);
        for(int i=0; i<count; i++)
        {
            AttributeBean attribute = AttributeBean.readFrom(is);
            // A repeated attribute name keeps only the last attribute read.
            attributes.put(attribute.getName(), attribute);
        }

        count = Serialize.deserializeInteger(is);
        for(int i=0; i<count; i++)
        {
            String name = Serialize.deserializeString(is);
            List<Message> msgs = loadMessages(is);
            messages.put(name, msgs);
        }
    }
    
    /**
     * Reads an integer count and then that many messages; a count of zero gives an empty list.
     */
    private List<Message> loadMessages(InputStream is) throws IOException
    {
        List<Message> ret = new ArrayList<>();
        int count = Serialize.deserializeInteger(is);
        for(int i=0; i<count; i++)
        {
            Message msg = Message.readFrom(is);
            ret.add(msg);
        }

        return ret;
    }

    public long getIssueId()
    {
        return issueId;
    }
    public void setIssueId(long issueId)
    {
        this.issueId = issueId;
    }
    public long getVersion()
    {
        return version;
    }
    public void setVersion(long version)
    {
        this.version = version;
    }
    public long getStatus()
    {
        return status;
    }
    public void setStatus(long status)
    {
        this.status = status;
    }
    public long getStepId()
    {
        return stepId;
    }
    public void setStepId(long stepId)
    {
        this.stepId = stepId;
    }
    public int getSeverity()
    {
        return severity;
    }
    public void setSeverity(int severity)
    {
        this.severity = severity;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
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
    public String getAction()
    {
        return action;
    }
    public void setAction(String action)
    {
        this.action = action;
    }
    public Date getActionTimestamp()
    {
        return actionTimestamp;
    }
    public void setActionTimestamp(Date actionTimestamp)
    {
        this.actionTimestamp = actionTimestamp;
    }
    public double getScore()
    {
        return score;
    }
    public void setScore(double score)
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
    public String getComment()
    {
        return comment;
    }
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public IssueMasterStatus getMasterStatus()
    {
        return masterStatus;
    }

    public void setMasterStatus(IssueMasterStatus masterStatus)
    {
        this.masterStatus = masterStatus;
    }

    /**
     * Clears the map, then reads an int count followed by name and value pairs; a repeated name
     * keeps the last value read.
     */
    public void loadCustomAttrs(InputStream is) throws IOException
    {
        customAttrs.clear();

        int count = Serialize.deserializeInt(is);

        for(int i = 0; i<count; i++)
        {
            String name = Serialize.deserializeString(is);
            String value = Serialize.deserializeString(is);

            customAttrs.put(name, value);
        }
    }

    /**
     * Writes the int count and then each pair in insertion order, matching what loadCustomAttrs
     * expects.
     */
    public void writeCustomAttrs(OutputStream os) throws IOException
    {
        Serialize.serializeInt(customAttrs.size(), os);

        for(Entry<String, String> ent : customAttrs.entrySet())
        {
            Serialize.serializeString(ent.getKey(), os);
            Serialize.serializeString(ent.getValue(), os);
        }
    }

    
}
