package com.garnolor.epp.core.md.importer;

import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Input details for creating a single issue.
 *
 */
public interface IIssueData {

    Long getId();

    void setId(Long id);

    /**
     * Gets the defined attribute node, either source or cleansed.
     */
    IAttributeNode getAttribute(String name);

    Map<String, IAttributeNode> getAttributeMap();

    IAttributeNode createAttribute(String name);

    String getProblem();

    void setProblem(String problem);

    String getSystem();

    String getEntity();

    /**
     * Gets the issue LABEL.
     */
    String getLabel();

    IssueSeverity getSeverity();

    void setSeverity(IssueSeverity sev);

    void setLabel(String label);

    /**
     * Identifies the issue record for matching, as in the issue_instance_id column. Rows created
     * through newIssueDataEx get their ID from the prefix given there.
     */
    String getInstanceId();

    /**
     * Record count of the issue, exported as the issue_record_count column.
     */
    void setNumRecords(int numRecords);

    int getNumRecords();

    /**
     * Custom score, carried in the issue_score column.
     */
    int getScore();

    void setScore(int score);

    /**
     * Messages are kept per message group id. setMessages requires a non-null id.
     */
    Message[] getMessages(String groupId);

    /**
     * @param groupId Never null
     */
    void setMessages(String groupId, Message[] messages);

    Collection<String> getMessageIds();

    /**
     * Gets the names of custom attributes defined in this object.
     */
    Collection<String> getCustomAttributeNames();

    String getCustomAttributeValue(String name);

    void setCustomAttributeValue(String name, String value);

    /**
     * Add file (or directory) attachment.
     */
    void addAttachment(File path);

    /**
     * Gets the attachment files. Never returns null.
     */
    Collection<File> getAttachments();

    /**
     * Gets the attachments as a map.
     */
    Map<String, File> getAttachmentMap();

    /** Sets the optional suggested assignee. */
    void setSuggestedAssignee(String assignee);

    /**
     * Optional, so this may be null when no assignee was suggested.
     */
    String getSuggestedAssignee();

    /** Sets the optional comment to put on the issue next to other comments. */
    void setSuggestedComment(String comment);

    String getSuggestedComment();
}
