// Stand-in for the platform's pull-style iterable base (com.garnolor.dqc.commons.iterables.AbstractDisposableIterable).
package com.garnolor.dqc.commons.iterables;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterable over the items returned by {@link #loadNextItem()} until it returns null. It can be
 * iterated once: every iterator pulls from the same source.
 */
public abstract class AbstractDisposableIterable<T> implements IDisposableIterable<T> {
	private T next;

	/** The next item, or null when there are no more. */
	protected abstract T loadNextItem();

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				if (next == null) {
					next = loadNextItem();
				}
				return next != null;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				T ret = next;
				next = null;
				return ret;
			}
		};
	}

	@Override
	public void dispose() throws Exception {
		// nothing held here; subclasses release their sources
	}
}
