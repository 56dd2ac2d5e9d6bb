package com.garnolor.epp.core.util;

/**
 * Type of condition.
 */
public enum ConditionType {
    /** equals */
    EQ,
    /** not equals */
    NE,
    /** greater than */
    GT,
    /** less than */
    LT,
    /** greater or equal */
    GE,
    /** less or equal */
    LE,
}
