/*
 * Contract for a custom attribute type: its lookup type, the id of its search control and whether
 * that control is inline or a range, how search and import values are parsed, and its Java data
 * type.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

public interface ICustomAttributeType {
    EppDataLookupType getLookupType();

    String getSearchControlTypeId();

    boolean isInlineSearchControl();

    boolean isRangeControl();

    /**
     * The implementations return null for blank input.
     */
    Object parseSearchInputValue(String input);

    Class<?> getDataType();

    String normalizeImportValue(String value);
}
