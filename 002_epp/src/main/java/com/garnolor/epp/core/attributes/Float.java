/*
 * Decimal attribute type searched with a ranged number control that is not inline. Search input
 * becomes a BigDecimal, and blank or rejected text yields null instead of an exception.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

import java.math.BigDecimal;

public class Float extends CustomAttributeBase {
    public Float() {
        super(IUIDataTypes.RANGED_NUMBER);
    }

    @Override
    public Object parseSearchInputValue(String input) {
        if (input == null || input.trim().length() == 0)
            return null;

        try {
            // BigDecimal does not trim, so " 1.5" with surrounding spaces passes the blank check
            // but fails to parse and returns null.
            return new BigDecimal(input);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public boolean isInlineSearchControl() {
        return false;
    }

    @Override
    public boolean isRangeControl() {
        return true;
    }

    @Override
    public EppDataLookupType getLookupType() {
        return EppDataLookupType.FLOAT;
    }
}
