// Stand-in for the MDA web application's issue labels (com.garnolor.mda.shared.issues.IMdaIssueLabelProvider).
package com.garnolor.mda.shared.issues;

/**
 * The host's own labels of workflow statuses and transitions; null means the workflow's label.
 */
public interface IMdaIssueLabelProvider {

	String getTransitionLabel(String transitionId);

	String getStatusLabel(int statusId);
}
