package com.garnolor.epp.core.md.operations;

/**
 * Data type independent interface for obtaining attributes in operations pipeline context.
 * 
 *
 * @param <T> attribute type
 */
public interface IAttributeProvider<T> {
      
    /**
     * Gets attribute with given qualified name.
     * Attribute qualified names have the form:<br>
     * <i>entityName.attributeName</i><br>
     * e.g. Person.email
     * @param attributeName qualified name of attribute
     * @return attribute value
     */
    T getAttribute(String attributeName);
    
    
}
