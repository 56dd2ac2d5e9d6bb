// Stand-in for the MDM user transfer object (com.garnolor.mdm.shared.to.UserTO).
package com.garnolor.mdm.shared.to;

/**
 * A user, named by user name.
 */
public class UserTO {
	private final String username;

	public UserTO(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
