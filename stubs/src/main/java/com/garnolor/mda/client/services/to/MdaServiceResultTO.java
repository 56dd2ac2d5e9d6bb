// Stand-in for the MDA web application's call result with a value (com.garnolor.mda.client.services.to.MdaServiceResultTO).
package com.garnolor.mda.client.services.to;

/**
 * The answer of a service call that returns a value.
 */
public class MdaServiceResultTO<T> extends MdaServiceCallTO {
	private final T result;

	public MdaServiceResultTO(T result) {
		this.result = result;
	}

	public T getResult() {
		return result;
	}
}
