package com.garnolor.epp.core.operations;

/**
 * Conversion of operation parameter values from user input to the type an operation declares.
 */
public final class ConversionUtils {

	private ConversionUtils() {
	}

	/**
	 * Converts value to the type of the descriptor (String, Boolean, Integer or Long) through its
	 * trimmed text. Null stays null, and so does blank text for a non-String type.
	 *
	 * @throws IllegalStateException when the value cannot be converted; the message is shown to the user
	 */
	public static Object asObjectType(OperationParameterDescriptor desc, Object value) {
		Class<?> type = desc.getType();
		if (value == null || type.isInstance(value)) {
			return value;
		}
		String text = value.toString().trim();
		if (type == String.class) {
			return text;
		}
		if (text.isEmpty()) {
			return null;
		}
		try {
			if (type == Boolean.class && ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))) {
				return Boolean.valueOf(text);
			} else if (type == Integer.class) {
				return Integer.valueOf(text);
			} else if (type == Long.class) {
				return Long.valueOf(text);
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalStateException("Cannot convert value '" + value + "' to " + type.getSimpleName());
	}

	/**
	 * Text form of a value; null stays null.
	 */
	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}
}
