/*
 * Whole-number attribute type with a ranged number control that is not inline. Search input is
 * parsed as a BigInteger, so values of any size fit. Blank input, or text that is not an integer
 * such as "1.5", yields null.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

import java.math.BigInteger;

public class Integer extends CustomAttributeBase {
    public Integer() {
        super(IUIDataTypes.RANGED_NUMBER);
    }

    @Override
    public Object parseSearchInputValue(String input) {
        if (input == null || input.trim().length() == 0)
            return null;

        try {
            return new BigInteger(input);
        } catch (NumberFormatException ex) {
            return null;
        }
    }


    @Override
    public EppDataLookupType getLookupType() {
        return EppDataLookupType.INTEGER;
    }

    @Override
    public boolean isInlineSearchControl() {
        return false;
    }

    @Override
    public boolean isRangeControl() {
        return true;
    }
}
