/*
 * Holds a named value that can carry two child collections of the same bean type, an ordered list
 * and a set of attributes, so beans form a tree. The static deepCopy overloads copy whole trees by
 * recursing through createCopy. writeTo streams a tree in a binary form and readFrom rebuilds it,
 * so readFrom must read the fields in exactly the order writeTo writes them.
 */
package com.garnolor.epp.internal.core.data.xml.beans;

import com.garnolor.dqc.commons.serialize.Serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributeBean
{
    private String name;
    private String value;
    /**
     * Both child lists start empty. The setters clear and refill them rather than replacing them,
     * and only createCopy assigns new lists.
     */
    private List<AttributeBean> list = new ArrayList<AttributeBean>();
    private List<AttributeBean> attributes = new ArrayList<AttributeBean>();

    public AttributeBean()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Returns a new list holding a copy of each element in order, so changes to the copy never
     * reach the source tree; a null list gives null back.
     */
    public static List<AttributeBean> deepCopy(List<AttributeBean> attrs)
    {
        if(attrs == null)
        {
            return null;
        }
        List<AttributeBean> ret = new ArrayList<AttributeBean>();
        for (AttributeBean att: attrs)
        {
            ret.add(att.createCopy());
        }
        return ret;
    }

    public static AttributeBean[] deepCopy(AttributeBean[] attrs)
    {
        if(attrs == null)
        {
            return null;
        }
        AttributeBean[] ret = new AttributeBean[attrs.length];
        for(int i = 0; i < ret.length; i++)
        {
            ret[i] = attrs[i].createCopy();
        }
        return ret;
    }

    /**
     * Copies the name and value and recurses into both child lists, so a tree three levels deep is
     * copied at all three levels.
     */
    private AttributeBean createCopy()
    {
        AttributeBean ab = new AttributeBean();
        ab.name = this.name;
        ab.value = this.value;
        ab.attributes = AttributeBean.deepCopy(this.attributes);
        ab.list = AttributeBean.deepCopy(this.list);
        return ab;
    }

    public AttributeBean[] getList()
    {
        // Returns a fresh array, so reordering it leaves this bean alone, but the elements are the
        // same child objects.
        return list.toArray(new AttributeBean[list.size()]);
    }

    public void setList(AttributeBean[] list)
    {
        // Because the list is cleared first, a null argument leaves it empty rather than
        // unchanged.
        this.list.clear();
        if(list == null)
            return;
        this.list.addAll(Arrays.asList(list));
    }

    public AttributeBean[] getAttributes()
    {
        return attributes.toArray(new AttributeBean[attributes.size()]);
    }

    public void setAttributes(AttributeBean[] attributes)
    {
        this.attributes.clear();
        if(attributes == null)
            return;
        this.attributes.addAll(Arrays.asList(attributes));
    }

    public void addListItem(AttributeBean attBean)
    {
        list.add(attBean);
    }

    public void addAttribute(AttributeBean attBean)
    {
        attributes.add(attBean);
    }

    /**
     * Reads the name, the value, the list count, that many list children, the attribute count and
     * then that many attributes, recursing for each child; this order must mirror writeTo.
     */
    public static AttributeBean readFrom(InputStream is) throws IOException
    {
        AttributeBean ret = new AttributeBean();
        ret.name = Serialize.deserializeString(is);
        ret.value = Serialize.deserializeString(is);
        int count = Serialize.deserializeInteger(is);
        for(int i=0; i<count; i++)
        {
            ret.addListItem(AttributeBean.readFrom(is));
        }
        count = Serialize.deserializeInteger(is);
        for(int i=0; i<count; i++)
        {
            ret.addAttribute(AttributeBean.readFrom(is));
        }
        return ret;
    }

    /**
     * For a bean with one list child and no attributes, the stream holds name, value, 1, then the
     * child's name, value, 0 and 0, and finally 0.
     */
    public void writeTo(OutputStream os) throws IOException
    {
        Serialize.serializeString(name, os);
        Serialize.serializeString(value, os);
        Serialize.serializeInteger(list.size(), os);
        for(AttributeBean kid: list)
        {
            kid.writeTo(os);
        }
        Serialize.serializeInteger(attributes.size(), os);
        for(AttributeBean kid: attributes)
        {
            kid.writeTo(os);
        }
    }
}
