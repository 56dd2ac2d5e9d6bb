/*
 * Base for custom attribute types: stores the search control id given by the subclass, derives the
 * data type from the subclass's lookup type, and by default keeps search and import values as
 * given.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

public abstract class CustomAttributeBase implements ICustomAttributeType {

    private String controlTypeId;

    public CustomAttributeBase(String uiType) {
        this.controlTypeId = uiType;
    }

    @Override
    public String getSearchControlTypeId() {
        return controlTypeId;
    }

    @Override
    public abstract EppDataLookupType getLookupType();

    @Override
    public Class<?> getDataType() {
        return getLookupType().getDataType();
    }

    @Override
    public Object parseSearchInputValue(String input) {
        // Whitespace-only input counts as blank and gives null, but non-blank input is returned
        // untrimmed.
        if (input == null || input.trim().length() == 0)
            return null;

        return input;
    }

    @Override
    public String normalizeImportValue(String value) {
        return value;
    }
}
