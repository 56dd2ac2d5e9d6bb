/*
 * Describes one operation parameter: AbstractOperation looks the value up by name, reports a
 * missing mandatory value by label, converts it through ConversionUtils using the type, and
 * substitutes the default only when the map holds null.
 */
package com.garnolor.epp.core.operations;

/**
 * Descriptor of a single parameter of an operation, determining details for
 * proper conversion from user input to data.
 *
 */
public class OperationParameterDescriptor {
    
    private final String name;
    private final String label;
    private final Object defaultValue;
    private final Class<?> type;
    private final boolean mandatory;
    
    /**
     * Arguments come in a different order from the fields: type and mandatory precede
     * defaultValue.
     */
    public OperationParameterDescriptor(String name, String label, Class<?> type, boolean mandatory, Object defaultValue) {
        this.name = name;
        this.label = label;
        this.defaultValue = defaultValue;
        this.type = type;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
