/*
 * Presents one stored history entry of an issue as an IIssueState, mostly by forwarding to the
 * DbIssueHistoryItemBean. Attributes are wrapped as AttributeNode objects when first asked for and
 * then cached in a case-insensitive map. Messages come from the bean's map of groups, and the user
 * is looked up by name through the auth manager on each call.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.epp.core.data.AttributeNode;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueHistoryItemBean;
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DBIssueState implements IIssueState {

	private final DbIssueHistoryItemBean delegate;
	private final DbIssueDataProvider provider;
	private final IAuthManager authManager;
	/**
	 * Stays null until getAttributeMap first runs ensureAttributes; after that it always holds the
	 * same instance.
	 */
	private Map<String, IAttributeNode> attributeMap;

	public DBIssueState(DbIssueHistoryItemBean delegate, DbIssueDataProvider provider, IAuthManager am) {
		this.delegate = delegate;
		this.provider = provider;
		this.authManager = am;
	}

	@Override
	public String getAction() {
		return delegate.getAction();
	}

	@Override
	public Map<String, IAttributeNode> getAttributeMap() {
		ensureAttributes();
		return attributeMap;
	}

	/**
	 * The map is built at most once, so later changes to the bean's attributes never show up here.
	 * Each attribute's name is its key, so a later attribute that maps to an existing key replaces
	 * the earlier one.
	 */
	private void ensureAttributes() {
		if (attributeMap != null) {
			return;
		}
		Map<String, IAttributeNode> ret = new CaseInsensitiveKeyMap();
		for(AttributeBean attr: delegate.getAttributes().values()) {
			ret.put(attr.getName(), new AttributeNode(attr));
		}
		this.attributeMap = ret;
	}

	@Override
	public String getComment() {
		return delegate.getComment();
	}

	@Override
	public Message[] getMessages(String groupId) {
		// A group id with no entry gives an empty array rather than null, so callers can loop
		// without a null check.
		List<Message> msgs = delegate.getMessages().get(groupId);
		if (msgs == null) {
			return new Message[0];
		}
		return msgs.toArray(new Message[msgs.size()]);
	}

	@Override
	public Map<String, Collection<Message>> getMessagesAsMap() {
		// Callers get a read-only view, so they cannot change the bean's message map through it.
		return Collections.unmodifiableMap(delegate.getMessages());
	}

	@Override
	public long getStatus() {
		return delegate.getStatus();
	}

	@Override
	public Date getTimestamp() {
		return delegate.getActionTimestamp();
	}

	@Override
	public DqitUser getUser() {
		// Nothing is cached, so each call asks the auth manager again and reflects its current
		// data.
		return EppUtil.findUser(authManager, delegate.getUserName());
	}

	@Override
	public long getVersion() {
		return delegate.getVersion();
	}

	@Override
	public IssueMasterStatus getMasterStatus() {
		return delegate.getMasterStatus();
	}

}
