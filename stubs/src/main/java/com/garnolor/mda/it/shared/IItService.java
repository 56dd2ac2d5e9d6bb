// Stand-in for the issue service the MDA web application calls (com.garnolor.mda.it.shared.IItService).
package com.garnolor.mda.it.shared;

import com.garnolor.mda.client.services.to.MdaServiceCallTO;
import com.garnolor.mda.client.services.to.MdaServiceResultTO;
import com.garnolor.mda.client.services.to.data.MdaIssueSearchRequestTO;
import com.garnolor.mda.it.shared.to.ItIssueDetailTO;
import com.garnolor.mda.it.shared.to.ItIssueInfoArrayTO;
import com.garnolor.mda.it.shared.to.ItIssueListTO;
import com.garnolor.mda.it.shared.to.ItStatusesTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoArrayTO;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mdm.shared.to.IdTO;
import com.garnolor.mdm.shared.to.UserTO;

/**
 * Issues of MDM records for one caller. Failures are thrown as MdaItException; the caller closes
 * the service when done.
 */
public interface IItService extends AutoCloseable {

	@Override
	void close();

	ItIssueInfoArrayTO showIssues(ItEntityInfoArrayTO entityInfoArrayTO);

	ItIssueListTO getIssueList(MdaIssueSearchRequestTO search);

	ItIssueListTO getIssuesByIds(ItIssueInfoArrayTO infos);

	ItIssueDetailTO getIssueById(IdTO id);

	MdaServiceCallTO changeIssueAssignee(IdTO id, UserTO assignee, String comment, String action);

	MdaServiceCallTO changeWfStep(IdTO id, ItWfTransitionTO stepName, String comment, String action);

	MdaServiceCallTO addComment(IdTO id, String comment, String action);

	MdaServiceCallTO deleteIssue(IdTO id);

	MdaServiceCallTO updateIssue(IdTO id, ItIssueEditTO edit, String action, String comment);

	ItStatusesTO getStatuses();

	MdaServiceResultTO<IdTO> createIssue(ItIssueCreateTO createParameters, String action, String comment);

	void importTestIssues(String fileName);
}
