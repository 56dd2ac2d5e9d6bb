package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.serialize.Serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * Issue message: a severity and a text. Equal when both are equal. writeTo and readFrom keep the
 * same field order, so the two must change together.
 */
public class Message {

	private IssueSeverity severity;
	private String message;

	public Message() {
	}

	public Message(IssueSeverity severity, String message) {
		this.severity = severity;
		this.message = message;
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

	/**
	 * Equal when both arrays have the same messages in the same order; two nulls are equal.
	 */
	public static boolean messagesEqual(Message[] a, Message[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Writes the severity value, then the text.
	 */
	public void writeTo(OutputStream os) throws IOException {
		Serialize.serializeInteger(severity.getValue(), os);
		Serialize.serializeString(message, os);
	}

	public static Message readFrom(InputStream is) throws IOException {
		IssueSeverity severity = IssueSeverity.valueOf(Serialize.deserializeInteger(is));
		return new Message(severity, Serialize.deserializeString(is));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Message)) {
			return false;
		}
		Message m = (Message) o;
		return severity == m.severity && Objects.equals(message, m.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(severity, message);
	}
}
