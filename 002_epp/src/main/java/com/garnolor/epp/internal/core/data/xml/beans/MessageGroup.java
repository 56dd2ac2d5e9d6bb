package com.garnolor.epp.internal.core.data.xml.beans;

import com.garnolor.epp.core.data.Message;

/**
 * Messages of one group of an issue; the type is the group id. The messages are never null.
 */
public class MessageGroup {

	private String type;
	private Message[] messages = new Message[0];

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Message[] getMessages() {
		return messages;
	}

	public void setMessages(Message[] messages) {
		this.messages = messages == null ? new Message[0] : messages;
	}

	/**
	 * Copies every group and every message; null gives an empty array.
	 */
	public static MessageGroup[] deepCopy(MessageGroup[] groups) {
		if (groups == null) {
			return new MessageGroup[0];
		}
		MessageGroup[] ret = new MessageGroup[groups.length];
		for (int i = 0; i < groups.length; i++) {
			ret[i] = new MessageGroup();
			ret[i].type = groups[i].type;
			ret[i].messages = new Message[groups[i].messages.length];
			for (int j = 0; j < ret[i].messages.length; j++) {
				Message m = groups[i].messages[j];
				ret[i].messages[j] = new Message(m.getSeverity(), m.getMessage());
			}
		}
		return ret;
	}
}
