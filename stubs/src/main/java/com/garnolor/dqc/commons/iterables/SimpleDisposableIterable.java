// Stand-in for the platform's collection wrapper (com.garnolor.dqc.commons.iterables.SimpleDisposableIterable).
package com.garnolor.dqc.commons.iterables;

import java.util.Iterator;

/**
 * A plain iterable seen as disposable; disposing it does nothing.
 */
public class SimpleDisposableIterable<T> implements IDisposableIterable<T> {
	private final Iterable<T> items;

	public SimpleDisposableIterable(Iterable<T> items) {
		this.items = items;
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	@Override
	public void dispose() {
	}
}
