// Stand-in for the auth client's search by user names (com.garnolor.lib.authclient.core.queries.ByNamesQuery).
package com.garnolor.lib.authclient.core.queries;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the users with any of the given user names (exact match).
 */
public class ByNamesQuery {

	private final Set<String> names;

	private ByNamesQuery(Set<String> names) {
		this.names = names;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Set<String> getNames() {
		return Collections.unmodifiableSet(names);
	}

	public static class Builder {
		private final Set<String> names = new LinkedHashSet<>();

		public Builder name(String n) {
			names.add(n);
			return this;
		}

		public Builder names(Set<String> n) {
			names.addAll(n);
			return this;
		}

		public ByNamesQuery build() {
			return new ByNamesQuery(new LinkedHashSet<>(names));
		}
	}
}
