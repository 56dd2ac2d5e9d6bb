// Stand-in for the issue service's issue types (com.garnolor.mda.it.shared.constant.ItIssueType).
package com.garnolor.mda.it.shared.constant;

/**
 * The kinds of issue the MDA web application files.
 */
public enum ItIssueType {
	MDA_ISSUE
}
