/*
 * Tree node over an AttributeBean: each node has a string value, an ordered list of child nodes
 * and a map of named child nodes. Child wrappers are built from the bean on first access and then
 * kept, so changes must go through this class to keep the cached wrappers and the bean's arrays in
 * step. Copying and comparison walk the tree recursively.
 */
package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.epp.internal.core.data.xml.beans.AttributeBean;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttributeNode implements IAttributeNode {
    private final AttributeBean bean;
    private List<AttributeNode> list;
    /**
     * Both caches stay null until first accessed; null means not built yet, not empty.
     */
    private Map<String, AttributeNode> attributes;

    public AttributeNode(AttributeBean bean) {
        this.bean = bean;
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public String getValue() {
        // A null bean value reads as the empty string, so deepEquals treats null and "" as equal.
        return StringUtil.nvl(bean.getValue(), "");
    }

    @Override
    public void setValue(String value) {
        bean.setValue(value);
    }

    @Override
    public List<IAttributeNode> getList() {
        ensureList();
        // Read-only view: children are added only through createListItem and removed all at once
        // through clearList.
        return Collections.<IAttributeNode>unmodifiableList(list);
    }

    @Override
    public Map<String, IAttributeNode> getAttributes() {
        ensureAttributes();
        return Collections.<String, IAttributeNode>unmodifiableMap(attributes);
    }

    private void ensureAttributes() {
        if (attributes != null)
            return;
        if (bean.getAttributes() == null)
            bean.setAttributes(new AttributeBean[0]);
        attributes = new CaseInsensitiveKeyMap();
        for (AttributeBean attr : bean.getAttributes()) {
            attributes.put(attr.getName(), new AttributeNode(attr));
        }
    }

    private void ensureList() {
        if (list != null)
            return;
        if (bean.getList() == null)
            bean.setList(new AttributeBean[0]);
        list = new ArrayList<>();
        for (AttributeBean attr : bean.getList()) {
            list.add(new AttributeNode(attr));
        }
    }

    @Override
    public void clearAttributeMap() {
        // Resets both the cache and the bean array; resetting only one would leave the other still
        // holding the old attributes.
        attributes = new CaseInsensitiveKeyMap();
        bean.setAttributes(new AttributeBean[0]);
    }

    @Override
    public void clearList() {
        list = new ArrayList<>();
        bean.setList(new AttributeBean[0]);
    }

    @Override
    public IAttributeNode createListItem() {
        // ensureList runs first so the cache exists and already wraps the current children before
        // the new item is added to both the bean and the cache.
        ensureList();
        AttributeBean attBean = new AttributeBean();
        bean.addListItem(attBean);
        AttributeNode node = new AttributeNode(attBean);
        list.add(node);
        return node;
    }

    @Override
    public IAttributeNode createAttribute(String name) {
        ensureAttributes();
        // An existing name fails this assertion, so each name can be created only once.
        AssertUtil.assertNull(attributes.get(name), "Duplicate attribute '" + name + "'");
        AttributeBean attBean = new AttributeBean();
        attBean.setName(name);
        bean.addAttribute(attBean);
        AttributeNode node = new AttributeNode(attBean);
        attributes.put(name, node);
        return node;
    }

    @Override
    public void deepCopyFrom(IAttributeNode src) {
        // Clears this node before copying, so the result is an exact structural copy of src rather
        // than a merge. List order and attribute names carry over, and each child is copied
        // recursively into new beans.
        setValue(src.getValue());
        clearList();
        clearAttributeMap();
        for (IAttributeNode node : src.getList()) {
            createListItem().deepCopyFrom(node);
        }
        for (Map.Entry<String, IAttributeNode> ent : src.getAttributes().entrySet()) {
            createAttribute(ent.getKey()).deepCopyFrom(ent.getValue());
        }
    }

    @Override
    public boolean deepEquals(IAttributeNode node) {
        // Compares values first, then list children pairwise in order, then attributes by key
        // regardless of map order. Example: lists [a, b] and [b, a] make two nodes unequal, while
        // attribute maps {x, y} and {y, x} with equal children match.
        if (!ObjectUtils.objectsEqual(getValue(), node.getValue()))
            return false;
        List<IAttributeNode> otherList = node.getList();
        List<IAttributeNode> myList = getList();
        if (otherList.size() != myList.size())
            return false;
        final int l = otherList.size();
        for (int i = 0; i < l; i++) {
            if (!myList.get(i).deepEquals(otherList.get(i)))
                return false;
        }
        Map<String, IAttributeNode> myMap = getAttributes();
        Map<String, IAttributeNode> otherMap = node.getAttributes();
        if (myMap.size() != otherMap.size())
            return false;
        for (Map.Entry<String, IAttributeNode> ent : myMap.entrySet()) {
            IAttributeNode otherAtt = otherMap.get(ent.getKey());
            if (otherAtt == null)
                return false;
            if (!ent.getValue().deepEquals(otherAtt))
                return false;
        }
        return true;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        bean.writeTo(os);
    }
}
