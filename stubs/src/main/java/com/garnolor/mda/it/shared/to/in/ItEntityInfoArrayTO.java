// Stand-in for the issue service's list of records (com.garnolor.mda.it.shared.to.in.ItEntityInfoArrayTO).
package com.garnolor.mda.it.shared.to.in;

import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;

/**
 * Records of one kind whose issues are asked for.
 */
public class ItEntityInfoArrayTO {
	private final ItIssueTypeActionId type;
	private final ItEntityInfoTO[] infoArray;

	public ItEntityInfoArrayTO(ItIssueTypeActionId type, ItEntityInfoTO... infoArray) {
		this.type = type;
		this.infoArray = infoArray;
	}

	public ItIssueTypeActionId getType() {
		return type;
	}

	public ItEntityInfoTO[] getInfoArray() {
		return infoArray;
	}
}
