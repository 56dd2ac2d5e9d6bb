package com.garnolor.epp.context;

/**
 * Your application was not licensed properly.
 */
public class UnlicensedException extends Exception {

	/**
	 * A fixed ID keeps the serialized form compatible between builds.
	 */
	private static final long serialVersionUID = -8768925811832272002L;

	public UnlicensedException(String message) {
		super(message);
	}

}
