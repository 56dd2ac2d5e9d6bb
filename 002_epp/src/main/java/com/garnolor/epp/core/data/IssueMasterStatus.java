/*
 * Three coarse issue states, each carrying an int code that forNumericValue maps back to the
 * constant.
 */
package com.garnolor.epp.core.data;

public enum IssueMasterStatus {
    INITIAL(0x1),
    ACTIVE(0x2),
    CLOSED(0x0);

    private final int numericValue;

    private IssueMasterStatus(final int numericValue) {
        this.numericValue = numericValue;
    }

    public int getNumericValue() {
        return numericValue;
    }

    /**
     * Compares the value against each constant's code. For example, 2 gives ACTIVE and 0 gives
     * CLOSED, while anything other than 0, 1 or 2 throws IllegalStateException.
     */
    public static IssueMasterStatus forNumericValue(final int value) {
        if (value == INITIAL.numericValue) {
            return INITIAL;
        } else if (value == ACTIVE.numericValue) {
            return ACTIVE;
        } else if (value == CLOSED.numericValue) {
            return CLOSED;
        }

        throw new IllegalStateException("Cannot find issue master state for value = " + value);
    }
}
