/*
 * Holds the issue navigator settings that MdProvider fills while loading: page size, an ordered
 * column list, and the default sort column and direction. The getters substitute defaults for
 * unset values, 20 rows for a page size of zero or less and ascending order when no direction is
 * set, so callers never see those raw values. A separate static list names ten fixed system
 * columns, independent of any instance's columns.
 */
package com.garnolor.epp.core.md;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NavigatorConfiguration {
	
	private static final int DEFAULT_PAGE_SIZE = 20;
	private static final SortDirection DEFAULT_SORT_DIRECTION = SortDirection.ASCENDING;
	
	private int pageSize;
	private final List<NavigatorColumnDefinition> columns = new ArrayList<NavigatorColumnDefinition>();
	private String defaultSortColumnName;
	private SortDirection defaultSortDirection;

	/**
	 * Shared by all instances and handed out only as an unmodifiable view.
	 */
	private static List<NavigatorColumnDefinition> SYSTEM_COLUMNS = Arrays.asList(
			new NavigatorColumnDefinition("id"),
			new NavigatorColumnDefinition("severity"),
			new NavigatorColumnDefinition("system"),
			new NavigatorColumnDefinition("entity"),
			new NavigatorColumnDefinition("score"),
			new NavigatorColumnDefinition("records"),
			new NavigatorColumnDefinition("label"),
			new NavigatorColumnDefinition("description"),
			new NavigatorColumnDefinition("assignee"),
			new NavigatorColumnDefinition("lastChange")
	);
	
	public void addColumn(NavigatorColumnDefinition def) {
		columns.add(def);
	}
	
	public void addColumns(Collection<NavigatorColumnDefinition> cols) {
		columns.addAll(cols);
	}
	
	/**
	 * The first column whose name exactly equals the argument wins; returns null when none
	 * matches.
	 */
	public NavigatorColumnDefinition getColumnByName(String name) {
		for(NavigatorColumnDefinition col : columns) {
			if(col.getName().equals(name)) {
				return col;
			}
		}
		
		return null;
	}
	
	public int getPageSize() {
		// Example: a configured page size of 0 or -5 yields 20, while 50 stays 50.
		if(pageSize <= 0) {
			return DEFAULT_PAGE_SIZE;
		} else {
			return pageSize;
		}
	}
	

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


	public int getColumnsCount() {
		return columns.size();
	}


	public List<NavigatorColumnDefinition> getColumns() {
		return Collections.unmodifiableList(columns);
	}
	
	public String getDefaultSortColumnName() {
		return defaultSortColumnName;
	}
	
	public void setDefaultSortColumn(String name) {
		defaultSortColumnName = name;
	}

	public SortDirection getDefaultSortDirection() {
		if(defaultSortDirection == null) {
			return DEFAULT_SORT_DIRECTION;
		} 
		return defaultSortDirection;
	}
	
	public void setDefaultSortDirection(SortDirection defaultSortDirection) {
		this.defaultSortDirection = defaultSortDirection;
	}

	public static List<NavigatorColumnDefinition> getSystemColumns() {
		return Collections.unmodifiableList(SYSTEM_COLUMNS);
	}


}
