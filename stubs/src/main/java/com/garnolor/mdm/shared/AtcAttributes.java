// Stand-in for the audit payload of named values (com.garnolor.mdm.shared.AtcAttributes).
package com.garnolor.mdm.shared;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string values in the order they were added; adding a name again replaces its value.
 */
public class AtcAttributes {
	private final Map<String, String> values = new LinkedHashMap<>();

	public void add(String name, String value) {
		values.put(name, value);
	}

	public String get(String name) {
		return values.get(name);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
