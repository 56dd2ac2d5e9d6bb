package com.garnolor.epp.internal.core.data.db.dao;

/**
 * Contains data for one row of a group request
 */
public class GroupBean
{

    /**
     * Count in group
     */
    private long count;

    /**
     * Values of the grouped columns
     */
    private Object[] data;

    /**
     * The array is kept as passed, not copied. Its positions follow the order of the grouped
     * columns.
     */
    public GroupBean(long count, Object[] data)
    {
        this.count = count;
        this.data = data;
    }

    /**
     * @return the count
     */
    public long getCount()
    {
        return count;
    }

    /**
     * Get value for index of column
     */
    public Object getData(int index)
    {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return data[index];
    }

}
