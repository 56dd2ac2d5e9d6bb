// Stand-in for the platform's content type parser (com.garnolor.dqc.io.commons.MimeType).
package com.garnolor.dqc.io.commons;

import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed content type such as {@code multipart/mixed; boundary="x"}. Type, subtype and
 * parameter names compare case-insensitively. A null or malformed text gives an empty type that
 * matches nothing.
 */
public class MimeType {

	private final String text;
	private final String type;
	private final String subtype;
	private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public MimeType(String contentType) {
		this.text = contentType;
		String[] parts = contentType == null ? new String[] {""} : contentType.split(";");
		String main = parts[0].trim();
		int slash = main.indexOf('/');
		type = slash < 0 ? main : main.substring(0, slash).trim();
		subtype = slash < 0 ? "" : main.substring(slash + 1).trim();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				String value = parts[i].substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				params.put(parts[i].substring(0, eq).trim(), value);
			}
		}
	}

	/**
	 * True if the type matches and the subtype matches too; a null subtype matches any subtype.
	 */
	public boolean isOfType(String type, String subtype) {
		return this.type.equalsIgnoreCase(type) && (subtype == null || this.subtype.equalsIgnoreCase(subtype));
	}

	/**
	 * The value of a parameter (quotes removed), or null.
	 */
	public String getParameter(String name) {
		return params.get(name);
	}

	@Override
	public String toString() {
		return text;
	}
}
