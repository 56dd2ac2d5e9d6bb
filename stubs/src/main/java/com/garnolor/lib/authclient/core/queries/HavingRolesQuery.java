// Stand-in for the auth client's search by role (com.garnolor.lib.authclient.core.queries.HavingRolesQuery).
package com.garnolor.lib.authclient.core.queries;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the users that have every one of the given roles.
 */
public class HavingRolesQuery {

	private final Set<String> roles;

	private HavingRolesQuery(Set<String> roles) {
		this.roles = roles;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Set<String> getRoles() {
		return Collections.unmodifiableSet(roles);
	}

	public static class Builder {
		private final Set<String> roles = new LinkedHashSet<>();

		public Builder role(String r) {
			roles.add(r);
			return this;
		}

		public HavingRolesQuery build() {
			return new HavingRolesQuery(new LinkedHashSet<>(roles));
		}
	}
}
