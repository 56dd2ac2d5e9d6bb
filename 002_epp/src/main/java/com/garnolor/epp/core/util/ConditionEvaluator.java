/*
 * Evaluates one comparison between two values. compare picks numeric, date or string comparison
 * from the given class and returns a negative, zero or positive int; processResult then turns the
 * sign of that int into the answer for the chosen ConditionType. The numeric and date paths first
 * run compareNulls, which treats blank strings as null and sorts null before any value. The string
 * path instead turns null into an empty string and ignores case. An unsupported class or condition
 * type raises IllegalStateException.
 */
package com.garnolor.epp.core.util;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Simple condition evaluator.
 */
public class ConditionEvaluator {

    /**
     * The int from compare is widened to long for processResult, so compare returning 1 with GE
     * yields true and with LT yields false.
     */
    public static boolean evaluate(final Class<?> clazz, final Object o1, final ConditionType cType, final Object o2) {
        return processResult(cType, compare(clazz, o1, o2));
    }

    public static int compare(final Class<?> clazz, final Object o1, final Object o2) {
        // Number is checked first, so Long, Integer and BigDecimal classes all take the BigDecimal
        // path.
        if ( Number.class.isAssignableFrom(clazz) ) {
            return numericCompare(o1, o2);
        }

        if ( Date.class.isAssignableFrom(clazz) ) {
            return dateCompare( o1, o2);
        }

        if ( String.class.isAssignableFrom(clazz) ) {
            return stringCompare(o1, o2);
        }

        throw new IllegalStateException("Unknown comparison class type '" + (clazz != null ? clazz.getName() : "null") + "'");
    }
    
    /**
     * Returns true when nulls decide the order and writes that order into result[0], using the
     * one-element array as an out parameter. For example, "  " against "5" trims the first value
     * to null, sets -1 and returns true. The trimming changes only local copies, so callers still
     * hold the untrimmed values.
     */
    private static boolean compareNulls(Object o1, Object o2, Integer[] result) {
        if ( o1 instanceof String ) {
            o1 = StringUtil.trimToNull((String)o1);
        }
        if ( o2 instanceof String ) {
            o2 = StringUtil.trimToNull((String)o2);
        }
        if ( o1 == null && o2 == null) {
            // no object for comparison.
            result[0] = 0;
            return true;
        } else if ( o1 == null || o2 == null ) {
            // one object null.
            result[0] = o1 == null ? -1 : 1;
            return true;
        }
        return false;
    }

    /**
     * Null passes through; any value that is not a String throws, so numbers and dates are
     * rejected on the string path.
     */
    private static String asString(final Object value) {
        if ( value == null) {
            return null;
        }
        if ( !(value instanceof String) ) {
            throw new IllegalStateException("Unexpected attribute value class '" + value.getClass().getName() + "' (String was expected)");
        }
        return (String)value;
    }
    
    /**
     * Null becomes "", which sorts before any non-empty string; lowercasing makes "ABC" equal to
     * "abc".
     */
    private static String normalizeString(String value) {
        if (value == null) {
            return "";
        }
        
        return value.toLowerCase();
    }

    /**
     * A BigDecimal is returned as is. Other Numbers go through toString, so Integer 42 becomes 42.
     * Strings are parsed directly, blank text gives null, and any other class throws in asString.
     */
    private static BigDecimal asBigDecimal(final Object value) {
        if ( value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        String sVal = null;
        if ( value instanceof Number) {
            sVal = value.toString();
        } else {
            sVal = asString(value);
        }
        if (StringUtil.trimToNull(sVal) != null) {
            return new BigDecimal(sVal);
        }

        return null;
    }

    private static int numericCompare(final Object o1, final Object o2) {
        final Integer[] result = new Integer[1];
        if (compareNulls(o1, o2, result)) {
            return result[0];
        }
        
        final BigDecimal b1 = asBigDecimal(o1);
        final BigDecimal b2 = asBigDecimal(o2);
        
        // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare as 0.
        return b1.compareTo(b2);
    }

    private static int dateCompare(Object o1, Object o2) {

        final Integer[] result = new Integer[1];
        if (compareNulls(o1, o2, result)) {
            return result[0];
        }
        
        
        // Values that are not already Date objects are parsed as text with parseUsDate.
        final Date date1 = o1 instanceof Date ? (Date) o1 : DateUtil.parseUsDate(asString(o1));
        final Date date2 = o2 instanceof Date ? (Date) o2 : DateUtil.parseUsDate(asString(o2));
        
        // Mapping the millisecond difference to -1, 0 or 1 keeps its sign without narrowing the
        // long to int.
        final long nResult = date1.getTime() - date2.getTime();
        
        if (nResult == 0L) {
            return 0;
        } else if (nResult > 0L) {
            return 1;
        } else {
            return -1;
        }

    }

    private static int stringCompare(final Object o1, final Object o2) {
        // "B" against "a" compares "b" with "a" and returns a positive value.
        return normalizeString(asString(o1)).compareTo(normalizeString(asString(o2)));
    }

    private static boolean processResult(final ConditionType checkType, final long result) {
        switch (checkType) {
            case EQ:
                return (result == 0L);
            case NE:
                return (result != 0L);
            case GT:
                return (result > 0L);
            case LT:
                return (result < 0L);
            case GE:
                return (result >= 0L);
            case LE:
                return (result <= 0L);
            default:
                throw new IllegalStateException("Unknown comparison type '" + checkType + "'");

        }
    }

}
