// Stand-in for the platform's disposable iterable (com.garnolor.dqc.commons.iterables.IDisposableIterable).
package com.garnolor.dqc.commons.iterables;

/**
 * An iterable that holds resources (result sets, stores) until disposed.
 */
public interface IDisposableIterable<T> extends Iterable<T> {
	void dispose() throws Exception;
}
