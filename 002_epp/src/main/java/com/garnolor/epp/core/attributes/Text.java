/*
 * Free-text attribute type with an inline text field that is not a range control. Its lookup type
 * defaults to STRING and can be replaced, which also changes the data type the base class reports.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

public class Text extends CustomAttributeBase {

    private EppDataLookupType lookupType = EppDataLookupType.STRING;

    public Text() {
        super(IUIDataTypes.TEXTFIELD);
    }

    @Override
    public boolean isInlineSearchControl() {
        return true;
    }

    @Override
    public boolean isRangeControl() {
        return false;
    }

    @Override
    public EppDataLookupType getLookupType() {
        return lookupType;
    }


    public void setLookupType(EppDataLookupType lookupType) {
        this.lookupType = lookupType;
    }



}
