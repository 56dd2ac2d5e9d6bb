/*
 * Checks before import that a text value parses as its target type, and if it does not, throws a
 * runtime exception that wraps the parse error. validateImportValue trims the value and picks a
 * check by class. Integers and decimals are parsed with BigInteger and BigDecimal, dates go
 * through the US date parser, and strings pass unchecked.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.text.ParseException;

/**
 * Utility class for checking imported issue attributes.
 */
public class AttributeValidator {
    /**
     * Checks that a non-blank imported value can be converted to the given type.
     * @param dataType target data type of the value
     * @param sValue imported value; blank values are not checked
     */
    public static void validateImportValue(Class<?> dataType, String sValue) {
        String sTrimmed = StringUtil.trimToNull(sValue);
        // Blank input returns before the type dispatch, so even a type that would be rejected
        // below passes when the value is blank or whitespace.
        if (sTrimmed == null) {
            //no validation
            return;
        }
        // Integer and BigInteger share the arbitrary-precision check, so 99999999999 passes even
        // though it exceeds the int range.
        if (dataType==Integer.class || dataType==BigInteger.class) {
            checkInteger(sTrimmed);
        } else if (dataType==Double.class || dataType==BigDecimal.class || dataType==Float.class) {
            checkFloat(sTrimmed);
        } else if (Date.class.isAssignableFrom(dataType)) {
            checkDate(sTrimmed);
        } else if (String.class.isAssignableFrom(dataType)) {
            //no validation
            return;
        } else {
            // Any other class, such as Boolean, throws here instead of skipping the check.
            throw new IllegalStateException("Unknown data type asked for import check: " + dataType);
        }
    }

    private static void checkInteger(String sValue) {
        try {
            // The object is built only as a parse test; "1.5" or "1e3" throws
            // NumberFormatException here.
            new BigInteger(sValue);
            return;
        } catch (NumberFormatException ex) {
            throw new WrappingRuntimeException("Import value-check failure, value cannot be converted to integer: '" + sValue + "'", ex);
        }
    }

    private static void checkFloat(String sValue) {
        try {
            new BigDecimal(sValue);
            return;
        } catch (NumberFormatException ex) {
            throw new WrappingRuntimeException("Import value-check failure, value cannot be converted to float: '" + sValue + "'", ex);
        }
    }

    private static void checkDate(String sValue) {
        try {
            DateUtil.parseUsDateWithException(sValue);
            return;
        } catch (ParseException ex) {
            throw new WrappingRuntimeException("Import value-check failure, value cannot be converted to date: '" + sValue + "'", ex);
        }
    }
}
