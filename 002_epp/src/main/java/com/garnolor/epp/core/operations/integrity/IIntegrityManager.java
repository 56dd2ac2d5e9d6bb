package com.garnolor.epp.core.operations.integrity;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;

import java.util.Collection;
import java.util.Map;

/**
 * Offers support for integrity operations.
 *
 */
public interface IIntegrityManager {

	/**
	 * @return integrity checks
	 */
	Collection<IIntegrityOperation> getIntegrityChecks();

	/**
	 * Counts ids of the invalid WF steps and affected issues count
	 *
	 * @param issueTypes
	 * @param workflow
	 * @return
	 */
	Map<Long, Long> countInvalidWfStepIssues(Collection<String> issueTypes, IWfWorkflow workflow);

	/**
	 * Deletes issues in the specified invalid WF step
	 *
	 * @param invalidStepId
	 * @param issueTypes
	 * @return number of deleted issues
	 */
	int deleteInvalidWfStepIssues(long invalidStepId, Collection<String> issueTypes);

	/**
	 * Sets the new WF step for all affected issues
	 *
	 * @param invalidStepId
	 * @param issueTypes
	 * @param step
	 * @return
	 */
	int changeIssueWfStep(long invalidStepId, Collection<String> issueTypes, IWfStep step);

	/**
	 * Counts issues with an inconsistent workflow status and their master status or workflow step,
	 *
	 * @param issueTypes
	 * @param workflow
	 * @return
	 */
	int countInconsistentWfStateIssues(Collection<String> issueTypes, IWfWorkflow workflow);

	/**
	 * Repairs inconsistent workflow & dotman state of issues for the specified step
	 *
	 * @param step
	 * @return
	 */
	int fixInconsistentWfStatusByStep(IWfStep step);

	/**
	 * Repairs inconsistency of the master and workflow status of all affected issues
	 *
	 * @param issueTypes
	 * @return
	 */
	int fixInconsistentWfMasterStatusByStep(Collection<String> issueTypes, IWfWorkflow workflow);

	/**
	 * Counts the number of issues by invalid metadata items
	 *
	 * @return
	 */
	Map<String, Long> countInvalidMetadataIssues();

	/**
	 * Checks if all indices used are in place and labels matches the one defined in the model
	 *
	 * @param monitor
	 * @return
	 */
	String checkDataIndex(IProgressMonitor monitor);

	/**
	 * Deletes all issues of given type
	 *
	 * @param issueType
	 * @return
	 */
	int deleteIssuesByType(String issueType);

}
