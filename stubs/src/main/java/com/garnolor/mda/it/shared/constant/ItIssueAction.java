// Stand-in for the issue service's open-action kinds (com.garnolor.mda.it.shared.constant.ItIssueAction).
package com.garnolor.mda.it.shared.constant;

/**
 * What the MDA web application opens for an issue: a record, or records side by side.
 */
public enum ItIssueAction {
	RECORD, COMPARE
}
