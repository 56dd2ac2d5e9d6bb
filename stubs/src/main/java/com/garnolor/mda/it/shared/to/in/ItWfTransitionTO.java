// Stand-in for the issue service's workflow transition (com.garnolor.mda.it.shared.to.in.ItWfTransitionTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A workflow transition: id, label and the ids of its origin and target statuses. A call that runs
 * a transition needs only the id.
 */
public class ItWfTransitionTO {
	private final String id;
	private final String label;
	private final Integer origin;
	private final Integer target;

	public ItWfTransitionTO(String id, String label, Integer origin, Integer target) {
		this.id = id;
		this.label = label;
		this.origin = origin;
		this.target = target;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Integer getOrigin() {
		return origin;
	}

	public Integer getTarget() {
		return target;
	}
}
