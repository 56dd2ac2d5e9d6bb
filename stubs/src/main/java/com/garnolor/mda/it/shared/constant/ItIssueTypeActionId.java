// Stand-in for the issue service's record kinds (com.garnolor.mda.it.shared.constant.ItIssueTypeActionId).
package com.garnolor.mda.it.shared.constant;

/**
 * The kind of MDM record an issue is filed on; the constant's name is stored with the issue.
 */
public enum ItIssueTypeActionId {
	Q, N, M
}
