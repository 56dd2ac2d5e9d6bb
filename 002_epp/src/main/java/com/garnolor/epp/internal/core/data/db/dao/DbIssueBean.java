/*
 * Holds one issue row in memory: scalar fields set through plain accessors, plus three
 * insertion-ordered maps for attributes, custom attributes and messages that are written to and
 * read from byte streams. writeData emits an attribute count and each attribute, then a group
 * count and, for each group, its name, message count and messages; loadData reads the same layout
 * in the same order, so the two must change together. Custom attributes use their own stream
 * format, pairing writeCustomAttrs with loadCustomAttrs. The loaded flag set in the constructor is
 * checked only by getAttributes, which throws when it is false.
 */
package com.garnolor.epp.internal.core.data.db.dao;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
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

public class DbIssueBean
{
    private boolean exists;
    private long id;
    private int version;
    private long status;
    private long stepId;
    /**
     * Starts as INITIAL, so a new bean carries that master status until setMasterStatus changes
     * it; DbIssueHistoryItemBean copies whatever value is held here.
     */
    private IssueMasterStatus masterStatus = IssueMasterStatus.INITIAL;
    private String typeId;

    private int severity;
    private String authorName;
    private String assigneName;
    private String lastEditorName;
    private String system;
    private String entity;
    private String instanceId;
    private String label;
    private String problem;

    private Date creationTimestamp;
    private Date lastChangeTimestamp;

    private double score;
    private int numRecords;

    /**
     * Keyed by each attribute's own name; LinkedHashMap keeps insertion order, which sets the
     * order in which writeData emits them.
     */
    private final Map<String, AttributeBean> attributes = new LinkedHashMap<>();
    private final Map<String, String> customAttrs = new LinkedHashMap<>();
    /**
     * Maps a group name to its list of messages; each list is written with its own count.
     */
    private final Map<String, List<Message>> messages = new LinkedHashMap<>();

    /**
     * Checked only by getAttributes; the other map accessors and the stream methods run regardless
     * of its value.
     */
    private boolean loaded;

    /**
     * Neither flag is derived: callers state whether attribute data is available and whether the
     * row already exists.
     */
    public DbIssueBean(boolean loaded, boolean exists)
    {
        this.loaded = loaded;
        this.exists = exists;
    }

    public long getId()
    {
        return id;
    }
    public void setId(long id)
    {
        this.id = id;
    }
    public int getVersion()
    {
        return version;
    }
    public void setVersion(int version)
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
    public String getTypeId()
    {
        return typeId;
    }
    public void setTypeId(String typeId)
    {
        this.typeId = typeId;
    }
    public int getSeverity()
    {
        return severity;
    }
    public void setSeverity(int severity)
    {
        this.severity = severity;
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
        return assigneName;
    }
    public void setAssigneeName(String assigneeName)
    {
        this.assigneName = assigneeName;
    }
    public String getLastEditorName()
    {
        return lastEditorName;
    }
    public void setLastEditorName(String lastEditorName)
    {
        this.lastEditorName = lastEditorName;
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
    public String getInstanceId()
    {
        return instanceId;
    }
    public void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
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
    public Date getCreationTimestamp()
    {
        return creationTimestamp;
    }
    public void setCreationTimestamp(Date creationTimestamp)
    {
        this.creationTimestamp = creationTimestamp;
    }
    public Date getLastChangeTimestamp()
    {
        return lastChangeTimestamp;
    }
    public void setLastChangeTimestamp(Date lastChangeTimestamp)
    {
        this.lastChangeTimestamp = lastChangeTimestamp;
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


    /**
     * Returns the live map, so changes made through it change what writeData later writes; throws
     * IllegalStateException whenever loaded is false, whether from the constructor or from
     * setLoaded.
     */
    public Map<String, AttributeBean> getAttributes()
    {
        if(!loaded)
        {
            throw new IllegalStateException("Bean was created in no-data-loading mode");
        }
        
        return attributes;
    }

    /**
     * Unlike getAttributes there is no loaded check here, and the live map is returned.
     */
    public Map<String, List<Message>> getMessages()
    {
        return messages;
    }

    /**
     * Attribute map keys are not written separately; loadData recovers them from each attribute's
     * name. Example: two attributes and one group "x" holding three messages give 2, attr, attr,
     * 1, "x", 3, msg, msg, msg.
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
     * Both maps are cleared first, so a null stream leaves the bean with no attributes or messages
     * rather than with stale ones.
     */
    public void loadData(InputStream is) throws IOException
    {
        messages.clear();
        attributes.clear();

        if(is == null)
        {
            return;
        }

        // Set only after every read has finished, so a failure to close is reported only when no
        // earlier exception is already propagating.
        boolean ok = false;
        try
        {
            int count = Serialize.deserializeInteger(is);
            for(int i=0; i<count; i++)
            {
                AttributeBean attribute = AttributeBean.readFrom(is);
                // A later attribute with the same name replaces the earlier one here, whereas
                // addAttribute rejects duplicates.
                attributes.put(attribute.getName(), attribute);
            }

            count = Serialize.deserializeInteger(is);
            for(int i=0; i<count; i++)
            {
                String name = Serialize.deserializeString(is);
                List<Message> msgs = loadMessages(is);
                messages.put(name, msgs);
            }

            ok = true;
        }
        finally
        {
            try
            {
                // The stream is closed on success and on failure alike, so callers must not reuse
                // it afterwards.
                is.close();
            }
            catch(Throwable t)
            {
                // On a failed read the close error is dropped, so the original read exception is
                // the one that surfaces.
                if(ok)
                {
                    throw new WrappingRuntimeException("Failed to close stream: " + t.toString(), t);
                }
            }
        }
    }
    
    /**
     * Reads an integer count and then that many messages; a count of zero yields an empty list,
     * not null.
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

    public void addAttribute(AttributeBean bean)
    {
        // Checks the name with AssertUtil before the put, so addAttribute never silently
        // overwrites an existing attribute.
        AssertUtil.assertNull(attributes.get(bean.getName()), "Duplicate attribute '" + bean.getName() + "'");
        attributes.put(bean.getName(), bean);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public boolean isExists()
    {
        return exists;
    }

    public void setExists(boolean exists)
    {
        this.exists = exists;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public boolean isLoaded()
    {
        return loaded;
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
     * Clears first, then reads an int count followed by that many name and value string pairs; a
     * null stream leaves the map empty. Unlike loadData, this method leaves the stream open.
     */
    public void loadCustomAttrs(InputStream is) throws IOException
    {
        customAttrs.clear();

        if(is == null)
        {
            return;
        }

        int count = Serialize.deserializeInt(is);

        for(int i = 0; i<count; i++)
        {
            String name = Serialize.deserializeString(is);
            String value = Serialize.deserializeString(is);

            customAttrs.put(name, value);
        }
    }

    /**
     * Writes the int count and then each name and value in insertion order, which is the sequence
     * loadCustomAttrs reads back.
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

    public String getCustomAttributeValue(String name)
    {
        return customAttrs.get(name);
    }

    /**
     * Replaces any value already stored under the same name.
     */
    public void setCustomAttributeValue(String name, String value)
    {
        customAttrs.put(name, value);
    }

    /**
     * Returns the live map, so callers' changes are seen by writeCustomAttrs.
     */
    public Map<String, String> getCustomAttributes()
    {
        return customAttrs;
    }

}
