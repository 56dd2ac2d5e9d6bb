/*
 * Carries a Java exception chain across a JSON boundary. serializeFromException turns a Throwable,
 * its cause chain and its stack frames into nested JsonObjects, and the constructor rebuilds an
 * exception from the parsed map form of that data. getMessage and getCause are overridden to
 * return the carried values rather than those stored by Exception. The carried frames are
 * installed as this object's own stack trace, so printing it shows the remote frames. Causes are
 * rebuilt recursively, one instance per level.
 */
package com.garnolor.epp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StackWrappingException extends Exception {

	private static final long serialVersionUID = 5019007915411834608L;

	private final String message;
	private final Throwable cause;
	private final Collection<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();

	@SuppressWarnings("unchecked")
	public StackWrappingException(Map<String, Object> jsonData) {
		this.message = (String) jsonData.get("message");
		Object stack = jsonData.get("stackTrace");
		// Without "stackTrace" the trace is set to an empty array, replacing the frames of this
		// constructor call.
		if (stack != null) {
			List<Map<String, Object>> stackData = (List<Map<String, Object>>) stack;
			for (Map<String, Object> entry : stackData) {
				stackTrace.add(new StackTraceElement(
						(String) entry.get("className"),
						(String) entry.get("methodName"),
						(String) entry.get("fileName"),
						Integer.valueOf((String) entry.get("lineNumber"))));
			}
		}
		super.setStackTrace(stackTrace.toArray(new StackTraceElement[stackTrace.size()]));

		Object cause = jsonData.get("cause");
		if (cause != null) {
			this.cause = new StackWrappingException((Map<String, Object>) cause);
		} else {
			this.cause = null;
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

	public static JsonObject serializeFromException(Throwable t) {
		JsonObject out = new JsonObject();
		if (t.getMessage() != null) {
			out.addProperty("message", t.getMessage());
		}
		if (t.getCause() != null) {
			JsonObject cause = serializeFromException(t.getCause());
			out.add("cause", cause);
		}
		JsonArray array = new JsonArray();
		for (StackTraceElement el : t.getStackTrace()) {
			JsonObject jo = new JsonObject();
			jo.addProperty("fileName", el.getFileName());
			jo.addProperty("className", el.getClassName());
			jo.addProperty("methodName", el.getMethodName());
			jo.addProperty("lineNumber", el.getLineNumber());
			array.add(jo);
		}
		out.add("stackTrace", array);

		return out;
	}
}
