package com.garnolor.epp.core.md.importer;

/**
 * Access to attributes of a single input record.
 *
 */
public interface IDataRow {

    /**
     * Gets the value of an attribute.
     * @param name The MD attribute name.
     * @return null when the attribute is specified, but empty
     */
    String getValue(String name);
}
