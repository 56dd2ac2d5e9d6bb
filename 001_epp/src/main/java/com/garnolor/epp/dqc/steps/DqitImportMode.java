/*
 * Import behaviour handed to IssuePublisher.publish; FULL is the default elsewhere.
 */
package com.garnolor.epp.dqc.steps;

public enum DqitImportMode {
	FULL, UPSERT, CLOSE
}
