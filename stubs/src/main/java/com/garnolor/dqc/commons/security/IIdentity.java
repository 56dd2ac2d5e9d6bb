// Stand-in for the platform's caller identity (com.garnolor.dqc.commons.security.IIdentity).
package com.garnolor.dqc.commons.security;

/**
 * Who is calling, with the roles they hold.
 */
public interface IIdentity {

	/**
	 * The all-powerful identity used for internal work: it holds every role.
	 */
	IIdentity GOD = new IIdentity() {
		@Override
		public String getName() {
			return "GOD";
		}

		@Override
		public boolean hasRole(String role) {
			return true;
		}
	};

	String getName();

	boolean hasRole(String role);
}
