package com.garnolor.epp.internal.core.md.beans;

import com.garnolor.epp.core.data.IssueSeverity;

/**
 * Maps a message key reported by an external service to a severity and a text; an ignored key
 * produces no message.
 */
public class MessageMappingBean {

	private String key;
	private IssueSeverity severity;
	private String message;
	private boolean ignored;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IssueSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(IssueSeverity severity) {
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}
}
