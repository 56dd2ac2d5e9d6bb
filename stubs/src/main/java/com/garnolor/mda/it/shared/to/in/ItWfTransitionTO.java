// Stand-in for the issue service's workflow transition (com.garnolor.mda.it.shared.to.in.ItWfTransitionTO).
package com.garnolor.mda.it.shared.to.in;

/**
 * A workflow transition: id, label and the ids of its origin and target statuses. A call that runs
 * a transition needs only the id. The stand-in keeps the id and the label.
 */
public class ItWfTransitionTO {
	private final String id;
	private final String label;

	public ItWfTransitionTO(String id, String label, Integer origin, Integer target) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
