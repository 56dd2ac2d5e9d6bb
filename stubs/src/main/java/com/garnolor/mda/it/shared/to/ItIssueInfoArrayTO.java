// Stand-in for the issue service's list of issue ids (com.garnolor.mda.it.shared.to.ItIssueInfoArrayTO).
package com.garnolor.mda.it.shared.to;

import com.garnolor.mdm.shared.to.IdTO;

/**
 * Issue ids, and whether the caller may create issues.
 */
public class ItIssueInfoArrayTO {
	private final IdTO[] infoArray;
	private boolean canCreate;

	public ItIssueInfoArrayTO(IdTO[] infoArray) {
		this.infoArray = infoArray;
	}

	public IdTO[] getInfoArray() {
		return infoArray;
	}

	public boolean isCanCreate() {
		return canCreate;
	}

	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}
}
