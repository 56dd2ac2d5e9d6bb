/*
 * One grouped search result: a count together with the group's data values.
 */
package com.garnolor.epp.core.data;

public class GroupResult {
    private long count;
    private Object[] data;

    public GroupResult(long count, Object[] data) {
        this.count = count;
        this.data = data;
    }

    public Object[] getData() {
        if (data == null)
            return null;
        // Returns a shallow copy so callers cannot replace the stored elements; null stays null.
        return data.clone();
    }

    public long getCount() {
        return count;
    }
}
