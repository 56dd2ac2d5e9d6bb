// Stand-in for the platform's DDL model of a table (com.garnolor.dqc.io.jdbc.Table).
package com.garnolor.dqc.io.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * A table to create: columns typed by Java class (Long, Integer, String, java.util.Date,
 * BigDecimal, Byte[]), primary key columns in the order given, and indexes.
 */
public class Table {

	private final String name;
	private final List<Column> columns = new ArrayList<>();
	private final List<String> primaryKey = new ArrayList<>();
	private final List<Index> indexes = new ArrayList<>();

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A column without a length (strings get the default length).
	 */
	public void addColumn(String name, Class<?> type, boolean notNull) {
		addColumn(name, type, 0, notNull, false);
	}

	public void addColumn(String name, Class<?> type, int length, boolean notNull) {
		addColumn(name, type, length, notNull, false);
	}

	/**
	 * length -1 means unlimited text. notNull is not enforced (see Connector); the unicode flag is
	 * ignored, since the column types used hold any text.
	 */
	public void addColumn(String name, Class<?> type, int length, boolean notNull, boolean unicode) {
		columns.add(new Column(name, type, length));
	}

	/**
	 * Adds a column to the primary key; calling it again makes a composite key.
	 */
	public void setPrimaryKeyColumn(String name) {
		primaryKey.add(name);
	}

	public Index addIndex(String name, boolean unique) {
		Index ix = new Index(name, unique);
		indexes.add(ix);
		return ix;
	}

	List<Column> getColumns() {
		return columns;
	}

	List<String> getPrimaryKey() {
		return primaryKey;
	}

	List<Index> getIndexes() {
		return indexes;
	}

	static class Column {
		final String name;
		final Class<?> type;
		final int length;

		Column(String name, Class<?> type, int length) {
			this.name = name;
			this.type = type;
			this.length = length;
		}
	}

	/**
	 * An index over the columns added in order.
	 */
	public static class Index {
		final String name;
		final boolean unique;
		final List<String> components = new ArrayList<>();

		Index(String name, boolean unique) {
			this.name = name;
			this.unique = unique;
		}

		public Index addComponent(String column) {
			components.add(column);
			return this;
		}
	}
}
