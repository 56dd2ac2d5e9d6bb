/*
 * Immutable pairing of an attribute name and its string value with the metadata that describes the
 * attribute; all fields are set once in the constructor.
 */
package com.garnolor.epp.core.data;

import com.garnolor.epp.core.md.CustomAttributeMd;

public class CustomAttribute {

    private final String name;
    private final String value;
    private final CustomAttributeMd metaData;

    public CustomAttribute(String name, String value, CustomAttributeMd metaData) {
        super();
        this.name = name;
        this.value = value;
        this.metaData = metaData;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public CustomAttributeMd getMetaData() {
        return metaData;
    }
}
