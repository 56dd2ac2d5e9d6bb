// Stand-in for the issue service's user (com.garnolor.mda.it.shared.to.in.ItUserTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A user: full name and user name.
 */
public class ItUserTO {
	private final String fullName;
	private final String username;

	public ItUserTO(String fullName, String username) {
		this.fullName = fullName;
		this.username = username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUsername() {
		return username;
	}
}
