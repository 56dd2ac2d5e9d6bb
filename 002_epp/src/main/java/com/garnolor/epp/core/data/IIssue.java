/*
 * Declares what every issue exposes: identity, issue type, location by system, entity and instance
 * id, severity, label, problem text, record count, score, author, assignee, last editor and
 * timestamps, with setters for the editable parts. Alongside these fixed fields it offers named
 * attribute nodes, message groups, custom attributes, attachments and a history list of
 * IIssueState versions. The string constants name permissions, attribute keys and workflow steps.
 * ItIssuesFilterDefinition uses the attribute keys as logical column names and maps them to
 * database columns. save and saveInternal take a user name, action and comment, the same fields
 * that an IIssueState history entry reports.
 */
package com.garnolor.epp.core.data;

import com.garnolor.epp.core.common.ISecuredObject;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A single issue.
 */
public interface IIssue extends ISecuredObject {
    String PERMISSION_VIEW = "view";
    String PERMISSION_EDIT = "edit";
    String PERMISSION_ASSIGN = "assign";
    String PERMISSION_DELETE = "delete";
    /**
     * These values are the keys that ItIssuesFilterDefinition.convertToDbName resolves, so
     * changing one changes which filter and sort requests resolve to a column.
     */
    String KEY_ID = "id";
    String KEY_TYPE = "type";
    String KEY_INSTANCE_ID = "instanceId";
    String KEY_SEVERITY = "severity";
    String KEY_STATUS = "status";
    String KEY_MASTER_STATUS = "master_status";
    String KEY_ENTITY = "entity";
    String KEY_SYSTEM = "system";
    String KEY_SCORE = "score";
    String KEY_RECORDS = "records";
    String KEY_ASSIGNEE = "assignee";

    String KEY_AUTHOR = "author";
    String KEY_LAST_EDITOR = "lastEditor";
    String KEY_LAST_CHANGE = "lastChange";
    String KEY_CREATION_DATE = "creationDate";
    /**
     * The value is "description", not "problem", and the filter mapping sends this key to the
     * summary column.
     */
    String KEY_PROBLEM = "description";
    String KEY_LABEL = "label";
    String KEY_STEP_ID = "step_id";

    String CUSTOM_ATTRIBUTE_ROLE = "_roleString_";
    String DESCRIPTION_TEXT = "description_text";

    String ACTION = "action";
    String STEP_RESOLVE = "resolve";
    String STEP_CLOSE = "close";
    String STEP_REOPEN = "reopen";

    /**
     * Holds sixteen of the key constants; KEY_MASTER_STATUS and KEY_STEP_ID are not in it.
     */
    String[] ALL_ATTR_KEYS = new String[] {
        KEY_ID,
        KEY_TYPE,
        KEY_INSTANCE_ID,
        KEY_SEVERITY,
        KEY_STATUS,
        KEY_SYSTEM,
        KEY_ENTITY,
        KEY_SCORE,
        KEY_RECORDS,
        KEY_ASSIGNEE,
        KEY_AUTHOR,
        KEY_LAST_EDITOR,
        KEY_LAST_CHANGE,
        KEY_CREATION_DATE,
        KEY_PROBLEM,
        KEY_LABEL,
    };

    long getId();

    IIssueType getType();

    String getTypeId();

    String getEntity();

    String getSystem();

    String getInstanceId();

    void setInstanceId(String instanceId);

    IssueSeverity getSeverity();

    void setSeverity(IssueSeverity value);

    String getLabel();

    void setLabel(String value);

    String getProblem();

    void setProblem(String value);

    int getNumRecords();

    int getScore();

    DqitUser getAuthor();

    String getAuthorName();

    DqitUser getAssignee();

    String getAssigneeName();

    DqitUser getLastEditor();

    String getLastEditorName();

    Date getCreationTimestamp();

    Date getLastChangeTimestamp();

    IssueMasterStatus getMasterStatus();

    List<IIssueState> getHistory();

    /**
     * The version argument corresponds to IIssueState.getVersion of the entries in getHistory.
     */
    IIssueState getHistoryItem(long version);

    IWfStep getCurrentWorkflowStep();

    IAttributeNode getAttribute(String name);

    Map<String, IAttributeNode> getAttributeMap();

    IAttributeNode createAttribute(String name);

    void removeAttribute(String name);

    Message[] getMessages(String groupId);

    void setMessages(String groupId, Message[] messages);

    Map<String, Collection<Message>> getMessagesAsMap();

    Collection<String> getMessageGroupIds();

    Collection<CustomAttribute> getCustomAttributes();

    Map<String, CustomAttribute> getCustomAttributeMap();

    String getCustomAttributeValue(String id);

    void setCustomAttributeValue(String id, String value);

    List<IIssueAttachment> getAttachments();

    IIssueAttachment getAttachmentById(long attachmentId);

    void addAttachment(String fileName, long fileSize, InputStream data) throws IOException;

    void deleteAttachment(IIssueAttachment attachment);

    void save(String userName, String action, String comment);

    void executeTransition(IWfTransition trans);

    void setAssignee(String newAssignee);

    void setNumRecords(int numRecords);

    void setScore(int newScore);

    void internalSetStep(IWfStep step);

    /**
     * Unlike save, the caller supplies the IssueMasterStatus explicitly.
     */
    void saveInternal(String userName, String action, String comment, IssueMasterStatus status);
}
