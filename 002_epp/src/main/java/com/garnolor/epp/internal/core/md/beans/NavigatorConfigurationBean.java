/*
 * Carries the navigator display settings through plain accessors: the page size, the column list,
 * and the default sort column and direction.
 */
package com.garnolor.epp.internal.core.md.beans;

import com.garnolor.epp.core.md.SortDirection;

public class NavigatorConfigurationBean {

    /**
     * Primitive, so it is 0 when never set.
     */
    private int pageSize;

    private NavigatorColumnBean[] columns;

    private String defaultSortColumn;

    /**
     * Sorting defaults to ascending, but the sort column has no default and stays null until it is
     * set.
     */
    private SortDirection defaultSortDirection = SortDirection.ASCENDING;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getDefaultSortColumn() {
        return defaultSortColumn;
    }

    public void setDefaultSortColumn(String defaultSortColumn) {
        this.defaultSortColumn = defaultSortColumn;
    }

    public SortDirection getDefaultSortDirection() {
        return defaultSortDirection;
    }

    public void setDefaultSortDirection(SortDirection defaultSortDirection) {
        this.defaultSortDirection = defaultSortDirection;
    }

    public NavigatorColumnBean[] getColumns() {
        return columns;
    }

    public void setColumns(NavigatorColumnBean[] columns) {
        this.columns = columns;
    }

}
