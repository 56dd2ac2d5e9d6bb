// Stand-in for the platform's command-line parsing exception (com.garnolor.dqc.commons.getopt.GetoptException).
package com.garnolor.dqc.commons.getopt;

/**
 * An unknown switch, or a switch with a missing or invalid value.
 */
public class GetoptException extends Exception {
	private static final long serialVersionUID = 1L;

	public GetoptException(String msg) {
		super(msg);
	}
}
