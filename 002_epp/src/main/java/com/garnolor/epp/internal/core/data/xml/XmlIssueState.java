/*
 * Gives read-only access to one saved state from an issue's history, wrapping an IssueStateBean
 * built when the issue was saved. Getters pass the bean's values through. User lookups go through
 * the auth manager. The attribute map is built from the bean's attributes on first use and cached.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.epp.core.data.AttributeNode;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;
import com.garnolor.epp.internal.core.data.xml.beans.IssueStateBean;
import com.garnolor.epp.internal.core.data.xml.beans.MessageGroup;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * xml implementation of an issue state record.
 */
public class XmlIssueState implements IIssueState {

    private final IssueStateBean data;
    private final XmlDataProvider prov;
    /**
     * Used to resolve the stored user name into a user object in getUser.
     */
    private final IAuthManager authManager;
    /**
     * Null until getAttributeMap first builds it; after that the same map is returned.
     */
    private Map<String, IAttributeNode> attributeMap;

    public XmlIssueState(IssueStateBean data, XmlDataProvider prov, IAuthManager authManager) {
        this.data = data;
        this.prov = prov;
        this.authManager = authManager;
    }

    @Override
    public String getAction() {
        return data.getAction();
    }

    public AttributeBean[] getAttributes() {
        return data.getAttributes();
    }

    @Override
    public String getComment() {
        return data.getComment();
    }

    @Override
    public long getStatus() {
        return data.getStatus();
    }

    @Override
    public Message[] getMessages(String groupId) {
        if (groupId == null) {
            return new Message[0];
        }

        // Returns the messages of the first group whose type matches; a null or unmatched id gives
        // an empty array.
        for (MessageGroup grp : data.getMessageGroups()) {
            if (groupId.equals(grp.getType())) {
                return grp.getMessages();
            }
        }

        return new Message[0];
    }

    @Override
    public Map<String, Collection<Message>> getMessagesAsMap() {
        Map<String, Collection<Message>> ret = new HashMap<>();
        // A later group of the same type replaces an earlier one in the map, unlike getMessages,
        // which returns the first.
        for (MessageGroup grp : data.getMessageGroups()) {
            ret.put(grp.getType(), Arrays.asList(grp.getMessages()));
        }
        return ret;
    }

    @Override
    public Date getTimestamp() {
        return data.getTimestamp();
    }

    @Override
    public DqitUser getUser() {
        // The record keeps only the user's name, so each call looks the user up again through the
        // auth manager.
        return EppUtil.findUser(authManager, data.getUserName());
    }

    @Override
    public long getVersion() {
        return data.getVersion();
    }

    @Override
    public Map<String, IAttributeNode> getAttributeMap() {
        ensureAttributeMap();
        return attributeMap;
    }

    /**
     * Built once from the bean's attributes; one node is made per attribute and stored under its
     * name.
     */
    private void ensureAttributeMap() {
        if(attributeMap != null) {
            return;
        }
        Map<String, IAttributeNode> ret = new CaseInsensitiveKeyMap();
        for(AttributeBean attr : data.getAttributes()) {
            ret.put(attr.getName(), new AttributeNode(attr));
        }
        attributeMap = ret;
    }

    @Override
    public IssueMasterStatus getMasterStatus() {
        return data.getMasterStatus();
    }
}
