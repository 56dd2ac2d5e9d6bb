/*
 * Holds one imported issue's scalar fields, named attributes, keyed message groups, custom
 * attribute values and attachment files, and converts it to and from a binary stream. Importers
 * fill an instance through the setters and createAttribute. The nested Serializer writes the
 * scalar fields first, then writes each collection as a count followed by its entries. Deserialize
 * reads back in exactly that order to rebuild an IssueDataImpl. Serialization reads the instance
 * only through the IIssueData interface, while deserialization fills the private collections
 * directly.
 */
package com.garnolor.epp.internal.importer.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.epp.core.data.AttributeNode;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.importer.IIssueData;
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the importer interface implementing the serialization mechanism.
 */
public class IssueDataImpl implements IIssueData {
    /**
     * Stays null until assigned. The serializer writes a null or negative id as -1 and leaves the
     * id null when it reads a negative value back.
     */
    private Long id;
    private IssueSeverity severity;
    private String problem;
    private String entity;
    private String system;
    private String instanceId;
    private String label;
    private String comment;
    private String assignee;

    private int numRecords;
    private int score;

    /**
     * Filled by createAttribute under lower-cased names and by deserialization under names as
     * read; getAttribute looks names up exactly as given.
     */
    private final Map<String, AttributeNode> attributes = new CaseInsensitiveKeyMap();
    /**
     * Insertion-ordered, so message groups are serialized in the order their keys were first set.
     */
    private final Map<String, List<Message>> messages = new LinkedHashMap<String, List<Message>>();
    private final Map<String, String> customAttributes = new CaseInsensitiveKeyMap();
    /**
     * Kept in insertion order; serialization stores each file's path and rebuilds File objects
     * from those paths.
     */
    private final List<File> attachments = new ArrayList<File>();

    /**
     * System, entity and instance id are fixed here and have no setters. Id and severity start
     * null, and the counts start at zero.
     */
    public IssueDataImpl(IIssueType type, String system, String entity, String instanceId) {
        this.system = system;
        this.entity = entity;
        this.instanceId = instanceId;
    }

    public IAttributeNode createAttribute(String name) {
        AssertUtil.assertNotNull(name, "no attribute name?");
        // The duplicate check uses the lower-cased name, so creating "Url" after "url" throws
        // IllegalStateException.
        if (this.attributes.get(name.toLowerCase()) != null) {
            throw new IllegalStateException("Duplicate attribute '" + name + "'");
        }

        // The bean keeps the caller's original spelling of the name, while the map key is
        // lower-cased.
        AttributeBean bean = new AttributeBean();
        bean.setName(name);
        AttributeNode node = new AttributeNode(bean);
        this.attributes.put(name.toLowerCase(), node);
        return node;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public IAttributeNode getAttribute(String name) {
        if (name == null) {
            return null;
        }
        return this.attributes.get(name);
    }

    @Override
    public Map<String, IAttributeNode> getAttributeMap() {
        // Read-only view of the live map, so attributes created later show through it.
        return Collections.unmodifiableMap(this.attributes);
    }

    @Override
    public String getEntity() {
        return entity;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getProblem() {
        return problem;
    }

    @Override
    public String getSystem() {
        return system;
    }

    @Override
    public void setProblem(String problem) {
        this.problem = problem;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public IssueSeverity getSeverity() {
        return severity;
    }

    @Override
    public void setSeverity(IssueSeverity severity) {
        this.severity = severity;
    }

    @Override
    public int getNumRecords() {
        return numRecords;
    }

    @Override
    public void setNumRecords(int numRecords) {
        this.numRecords = numRecords;
    }

    @Override
    public int getScore() {
        return score;
    }

    @Override
    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public Message[] getMessages(String key) {
        // Returns a new array copied from the stored list, so changing it does not alter the
        // stored messages. An unknown key yields an empty array, never null.
        List<Message> msgs = this.messages.get(key);
        if (msgs != null) {
            return msgs.toArray(new Message[msgs.size()]);
        }
        return new Message[0];
    }
    @Override
    public Collection<String> getMessageIds() {
        // Returns the map's live key set: it reflects later setMessages calls, and removals
        // through it remove whole message groups.
        return this.messages.keySet();
    }

    @Override
    public Collection<String> getCustomAttributeNames() {
        // Copies the names into a new list, so callers may modify it freely and serialization
        // iterates a stable snapshot.
        List<String> names = new ArrayList<String>();
        names.addAll(this.customAttributes.keySet());
        return names;
    }

    @Override
    public void setMessages(String key, Message[] msgs) {
        // Null removes the key instead of storing an empty group. An empty array stores an empty
        // group, which is still serialized with count 0.
        if (msgs == null) {
            this.messages.remove(key);
            return;
        }
        // Copies into a new list so later changes to the caller's array do not reach the stored
        // messages.
        this.messages.put(key, new ArrayList<Message>(Arrays.asList(msgs)));
    }

    @Override
    public String getCustomAttributeValue(String name) {
        return this.customAttributes.get(name);
    }

    @Override
    public void setCustomAttributeValue(String name, String value) {
        this.customAttributes.put(name, value);
    }

    @Override
    public void addAttachment(File file) {
        this.attachments.add(file);
    }

    @Override
    public Collection<File> getAttachments() {
        // Read-only live view; only addAttachment adds entries.
        return Collections.unmodifiableCollection(this.attachments);
    }

    @Override
    public Map<String, File> getAttachmentMap() {
        // Keyed by file name without directory. Two attachments named report.txt in different
        // folders leave one entry: the later file, at the position of the first.
        Map<String, File> ret = new LinkedHashMap<String, File>();
        for (File att : this.attachments) {
            ret.put(att.getName(), att);
        }
        return ret;
    }

    @Override
    public String getSuggestedAssignee() {
        return this.assignee;
    }

    @Override
    public void setSuggestedAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public String getSuggestedComment() {
        return this.comment;
    }

    @Override
    public void setSuggestedComment(String comment) {
        this.comment = comment;
    }

    /**
     * A serializer for IssueDataImpl objects.
     */
    public static class Serializer implements ISerializer<IIssueData> {
        /**
         * Passed to every IssueDataImpl this serializer rebuilds.
         */
        private final IIssueType type;

        public Serializer(IIssueType type) {
            this.type = type;
        }

        @Override
        public IIssueData deserialize(InputStream is) throws IOException {
            // The field order here must match serialize exactly; any mismatch shifts every later
            // read.
            Long id = Serialize.deserializeLong(is);
            String system = Serialize.deserializeString(is);
            String entity = Serialize.deserializeString(is);
            String instanceId = Serialize.deserializeString(is);

            IssueDataImpl impl = new IssueDataImpl(this.type, system, entity, instanceId);
            // A stored -1 stands for no id, so the rebuilt object keeps its id null.
            if (id != null && id >= 0) {
                impl.setId(id);
            }
            // Severity travels as its integer value and is mapped back through
            // IssueSeverity.valueOf(int).
            impl.setSeverity(IssueSeverity.valueOf(Serialize.deserializeInt(is)));
            impl.setProblem(Serialize.deserializeString(is));
            impl.setLabel(Serialize.deserializeString(is));
            impl.setNumRecords(Serialize.deserializeInt(is));
            impl.setScore(Serialize.deserializeInt(is));
            impl.setSuggestedComment(Serialize.deserializeString(is));
            impl.setSuggestedAssignee(Serialize.deserializeString(is));

            int attrCount = Serialize.deserializeInt(is);
            for (int i = 0; i < attrCount; ++i) {
                AttributeBean attr = AttributeBean.readFrom(is);
                // Attributes go straight into the map under the stored name, skipping
                // createAttribute's lower-casing and its duplicate check.
                impl.attributes.put(attr.getName(), new AttributeNode(attr));
            }

            int msgTypeCount = Serialize.deserializeInt(is);
            for (int i = 0; i < msgTypeCount; ++i) {
                // Each message group is its key, a message count, and that many messages.
                String type = Serialize.deserializeString(is);
                int numMessages = Serialize.deserializeInt(is);
                List<Message> msgs = new ArrayList<Message>();
                for (int j = 0; j < numMessages; ++j) {
                    msgs.add(Message.readFrom(is));
                }
                impl.messages.put(type, msgs);
            }

            int cattrCount = Serialize.deserializeInt(is);
            for (int i = 0; i < cattrCount; ++i) {
                String name = Serialize.deserializeString(is);
                String value = Serialize.deserializeString(is);
                impl.customAttributes.put(name, value);
            }

            int attachCount = Serialize.deserializeInt(is);
            for (int i = 0; i < attachCount; ++i) {
                String fName = Serialize.deserializeString(is);
                // Files are rebuilt from the stored paths with no existence check; relative paths
                // resolve against the current working directory when used.
                impl.addAttachment(new File(fName));
            }

            return impl;
        }

        @Override
        public void serialize(IIssueData impl, OutputStream os) throws IOException {
            Long id = impl.getId();
            // Null and negative ids collapse to -1 so the long field is always present. For
            // example, a null id is written as -1 and read back as null.
            if (id == null || id < 0) {
                id = (long)-1;
            }
            Serialize.serializeLong(id, os);

            Serialize.serializeString(impl.getSystem(), os);
            Serialize.serializeString(impl.getEntity(), os);
            Serialize.serializeString(impl.getInstanceId(), os);
            // Severity must be set before serializing; a null severity throws a
            // NullPointerException here.
            Serialize.serializeInt(impl.getSeverity().getValue(), os);
            Serialize.serializeString(impl.getProblem(), os);
            Serialize.serializeString(impl.getLabel(), os);
            Serialize.serializeInt(impl.getNumRecords(), os);
            Serialize.serializeInt(impl.getScore(), os);
            Serialize.serializeString(impl.getSuggestedComment(), os);
            Serialize.serializeString(impl.getSuggestedAssignee(), os);

            // Each collection below is written as a count followed by its entries, and deserialize
            // relies on the count to know how many entries to read.
            Map<String, IAttributeNode> attributes = impl.getAttributeMap();
            Serialize.serializeInt(attributes.size(), os);
            for (IAttributeNode node : attributes.values()) {
                node.writeTo(os);
            }

            Collection<String> messageIds = impl.getMessageIds();
            Serialize.serializeInt(messageIds.size(), os);
            for (String msgId : messageIds) {
                Serialize.serializeString(msgId, os);
                Message[] msgs = impl.getMessages(msgId);
                // Covers IIssueData implementations other than IssueDataImpl, whose getMessages
                // never returns null. A null result is written as an empty group.
                Serialize.serializeInt(msgs != null ? msgs.length : 0, os);
                if (msgs != null) {
                    for (Message msg : msgs) {
                        msg.writeTo(os);
                    }
                }
            }

            Collection<String> customAttributeNames = impl.getCustomAttributeNames();
            Serialize.serializeInt(customAttributeNames.size(), os);

            for (String caName : customAttributeNames) {
                // Name and value are written as a pair, matching the read loop in deserialize.
                String caValue = impl.getCustomAttributeValue(caName);
                Serialize.serializeString(caName, os);
                Serialize.serializeString(caValue, os);
            }

            Collection<File> attachments = impl.getAttachments();
            Serialize.serializeInt(attachments.size(), os);

            for (File f : attachments) {
                // Only the path is stored, not the file contents.
                Serialize.serializeString(f.getPath(), os);
            }
        }
    }
}
