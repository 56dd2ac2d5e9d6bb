// Stand-in for the issue service's user (com.garnolor.mda.it.shared.to.in.ItUserTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A user: full name and user name. Nothing here reads them, so the stand-in keeps neither.
 */
public class ItUserTO {

	public ItUserTO(String fullName, String username) {
	}
}
