// Stand-in for the platform's value holder (com.garnolor.dqc.commons.util.Value).
package com.garnolor.dqc.commons.util;

/**
 * Holds one value (may be null).
 */
public class Value<T> {
	private final T value;

	public Value(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
