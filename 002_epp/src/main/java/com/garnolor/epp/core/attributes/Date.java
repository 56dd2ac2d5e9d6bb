/*
 * Date attribute type searched with a ranged date control outside the inline search row. Search
 * input is parsed as a US date and formatted back as a US day string. Blank or unparsable input
 * yields null.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

public class Date extends CustomAttributeBase {
    public Date() {
        super(IUIDataTypes.RANGED_DATE);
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
    public Object parseSearchInputValue(String input) {
        if (input == null || input.trim().length() == 0)
            return null;

        java.util.Date d = DateUtil.parseUsDate(input);
        if (d == null)
            return null;

        return DateUtil.formatUsDay(d);
    }

    @Override
    public String normalizeImportValue(String value) {
        // Import values go through the same parsing, so they come out in the same day form, or as
        // null.
        return (String)parseSearchInputValue(value);
    }

    @Override
    public EppDataLookupType getLookupType() {
        return EppDataLookupType.DATE;
    }
}
