// Stand-in for the issue service's record reference (com.garnolor.mda.it.shared.to.in.ItEntityInfoTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A record, by id.
 */
public class ItEntityInfoTO {
	private final Long id;

	public ItEntityInfoTO(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
