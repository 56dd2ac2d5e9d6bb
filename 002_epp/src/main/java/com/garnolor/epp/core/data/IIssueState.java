/*
 * Declares one version of an issue's history: number, timestamp, user, action, comment, numeric
 * and master status, and that version's attributes and messages.
 */
package com.garnolor.epp.core.data;

import com.garnolor.lib.authclient.core.model.User;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface IIssueState {
    long getVersion();

    Date getTimestamp();

    User getUser();

    String getAction();

    String getComment();

    long getStatus();

    IssueMasterStatus getMasterStatus();

    Map<String, IAttributeNode> getAttributeMap();

    Message[] getMessages(String groupId);

    Map<String, Collection<Message>> getMessagesAsMap();
}
