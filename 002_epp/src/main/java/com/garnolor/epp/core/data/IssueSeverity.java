/*
 * Three severity levels, each holding an int value from 1 for LOW to 3 for HIGH.
 */
package com.garnolor.epp.core.data;

public enum IssueSeverity {
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private int value;

    IssueSeverity(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    /**
     * An int overload beside Enum.valueOf(String). For example, 2 gives MEDIUM, while values
     * outside 1 to 3, such as 0, throw IllegalStateException.
     */
    public static IssueSeverity valueOf(final int value) {
        switch (value) {
            case 1:
                return LOW;

            case 2:
                return MEDIUM;

            case 3:
                return HIGH;

            default:
                throw new IllegalStateException("Invalid severity value: " + value);
        }
    }
}
