// Stand-in for the MDM id transfer object (com.garnolor.mdm.shared.to.IdTO).
package com.garnolor.mdm.shared.to;

import java.util.Objects;

/**
 * A record or issue id; equal when the ids are equal.
 */
public class IdTO {
	private final Long id;

	public IdTO(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IdTO && Objects.equals(id, ((IdTO) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
