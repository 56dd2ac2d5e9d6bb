/*
 * Turns a JDBC ResultSet into a single-pass iterator that reads one row ahead. The constructor and
 * each next() move the cursor and let the subclass's extractRow build the buffered object, so
 * hasNext only checks whether something is buffered. The object is its own Iterable and Iterator,
 * so it can be walked once, and dispose closes the result set and then its statement.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Common base for iterators over ResultSet
 *
 * @param <T> objects produced
 */
public abstract class BaseResultSetIterable<T> implements IDisposableIterable<T>, Iterator<T> {

	private final ResultSet rs;
	private T currentRow;
 
	/**
	 * Creates an iterator over given result set
	 * @param resultSet
	 */
	public BaseResultSetIterable(ResultSet resultSet) {
		this.rs = resultSet;
		// Reading ahead here means an empty result set reports hasNext false straight away, before
		// any next().
		loadRow();
	}

	private void loadRow() {
		try {
			if (!rs.next()) {
				currentRow = null;
			}
			else {
				currentRow = extractRow(rs);
			}
		} catch (SQLException e) {
			throw new WrappingRuntimeException("problem loadin db row: " + e.toString(), e);
		}
	}

	protected abstract T extractRow(ResultSet rs) throws SQLException;

	@Override
	public boolean hasNext() {
		// A null returned from extractRow cannot be told apart from the end of the rows, so it
		// stops the iteration.
		return currentRow != null;
	}

	@Override
	public T next() {
		final T ret = currentRow;
		loadRow();
		return ret;
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}
 
	@Override
	public void dispose() throws Exception {
		final Statement statement = rs.getStatement();
		rs.close();
		statement.close();
	}

	@Override
	public void remove() {
		throw new IllegalStateException("removalk not supported");
	}
}
