package com.garnolor.epp.core.md.exporter;

/**
 * One output row. Values are Strings or Booleans, with numbers written as dot-decimal strings.
 */
public interface IIssueExportRow {

    /**
     * Sets the value of an attribute.
     * @param column Column name
     * @param value The value to set - either String or Boolean. For numbers, this must be a string with dot as decimal separator, since it will be imported using the same format. Never null.
     */
    void setValue(String column, Object value);
}
