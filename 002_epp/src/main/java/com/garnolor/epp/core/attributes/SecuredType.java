/*
 * Decorator that forwards every call to a wrapped attribute type, except that search input
 * detected as encrypted is decrypted before it reaches the wrapped type.
 */
package com.garnolor.epp.core.attributes;

import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

public class SecuredType implements ICustomAttributeType {

    private final ICustomAttributeType type;

    public SecuredType(ICustomAttributeType type) {
        this.type = type;
    }

    @Override
    public EppDataLookupType getLookupType() {
        return type.getLookupType();
    }

    @Override
    public String getSearchControlTypeId() {
        return type.getSearchControlTypeId();
    }

    @Override
    public boolean isInlineSearchControl() {
        return type.isInlineSearchControl();
    }

    @Override
    public boolean isRangeControl() {
        return type.isRangeControl();
    }

    @Override
    public Object parseSearchInputValue(String input) {
        String plain = input;
        // Only search input is decrypted: values given to normalizeImportValue are passed on
        // unchanged, and input not detected as encrypted reaches the wrapped type as it is.
        if (EppUtil.isEncrypted(input))
            plain = EppUtil.decryptString(input);

        return type.parseSearchInputValue(plain);
    }

    @Override
    public Class<?> getDataType() {
        return type.getDataType();
    }

    @Override
    public String normalizeImportValue(String value) {
        return type.normalizeImportValue(value);
    }

    /**
     * The wrapper is never an instance of a concrete type such as Date, so instanceof checks on
     * the actual type need this.
     */
    public ICustomAttributeType getEffectiveType() {
        return type;
    }
}
