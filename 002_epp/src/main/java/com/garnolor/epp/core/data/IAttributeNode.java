/*
 * Tree of string-valued nodes, each with an ordered child list and named child attributes.
 * Children are added only through the create methods and removed through the clear methods, and
 * trees can be deep-copied, compared and written to a stream.
 */
package com.garnolor.epp.core.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface IAttributeNode {
    String getValue();

    void setValue(String value);

    List<IAttributeNode> getList();

    void clearList();

    IAttributeNode createListItem();

    Map<String, IAttributeNode> getAttributes();

    void clearAttributeMap();

    IAttributeNode createAttribute(String name);

    void deepCopyFrom(IAttributeNode src);

    boolean deepEquals(IAttributeNode node);

    void writeTo(OutputStream os) throws IOException;
}
