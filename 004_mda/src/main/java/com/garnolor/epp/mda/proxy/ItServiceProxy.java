/*
 * Wraps ItServiceData with permission checks for one identity. Most mutating calls load the issue,
 * check a permission, resolve the acting User from the identity name and then delegate to the data
 * service. Checks combine global permissions with permissions on the issue, workflow step or
 * transition. Where an "...OthersIssues" or changeStep global permission is granted, ownership is
 * not required; otherwise the caller must be the assignee. Failed checks throw
 * MdaItSecurityException, and missing users, issue types or transitions throw MdaItException.
 * getMdaIssues, findIssues and findIssuesById delegate without any check.
 */
package com.garnolor.epp.mda.proxy;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.epp.core.common.ISecuredObject;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.mda.data.ItServiceData;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.mda.it.shared.MdaItException;
import com.garnolor.mda.it.shared.MdaItSecurityException;
import com.garnolor.mda.it.shared.constant.ItActionId;
import com.garnolor.mda.it.shared.constant.ItIssueType;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ItServiceProxy {

	private IIdentity identity;
	private ItServiceData dataService;
	/**
	 * Fetched once in the constructor and reused for every global permission check.
	 */
	private ISecuredObject globalPerms;

	public ItServiceProxy(IIdentity identity, ItServiceData dataService) {
		this.identity = identity;
		this.dataService = dataService;
		this.globalPerms = dataService.getGlobalPermission();
	}

	public Collection<Long> getMdaIssues(Long id, ItIssueTypeActionId type) {
		return dataService.getMdaIssues(id, type);
	}

	public IIssuePagedResultSet<IIssue> findIssues(ItIssuesFilterDefinition searchParameters, int start, int count) {
		return dataService.findIssues(searchParameters, start, count);
	}

	public List<IIssue> findIssuesById(List<Long> ids) {
		return dataService.findIssuesById(ids);
	}

	public IIssue getIssueById(long id) {
		IIssue issue = dataService.getIssueById(id);
		if (!canView(issue)) {
			throw new MdaItSecurityException("Permission error for issue: " + id);
		}
		return issue;
	}

	/**
	 * The user is looked up by the identity's name. If no such user exists, getUser throws
	 * MdaItException.
	 */
	public User getActualUser() {
		return getUser(identity.getName());
	}

	/**
	 * Needs only the issue-level "assign" permission, not ownership. The new assignee's login must
	 * resolve to an existing user.
	 */
	public void changeIssueAssignee(long id, String assignee, String comment, String action) {
		IIssue issue = dataService.getIssueById(id);
		if (!canAsign(issue)) {
			throw new MdaItSecurityException("Permission error for issue: " + id);
		}
		User user = getActualUser();
		User userAssignee = getUser(assignee);
		dataService.changeIssueAssignee(issue, user, userAssignee, comment, action);
	}

	public User getUser(String userLogin) {
		User user = dataService.getUserByLogin(userLogin);
		if (user == null) {
			throw new MdaItException("User " + userLogin + " does not exists.");
		}
		return user;
	}

	public void changeWfStep(long id, ItWfTransitionTO transition, String comment, String action) {
		IIssue issue = dataService.getIssueById(id);
		String transitionId = transition.getId();
		// The transition is looked up only on the issue's current step, so an id belonging to
		// another step yields null.
		IWfTransition trans = issue.getCurrentWorkflowStep().getTransitionById(transitionId);
		if (trans == null) {
			throw new MdaItException("This step does not exist: " + transitionId);
		}
		// Existence is checked before permission, so an unknown id gives MdaItException rather
		// than a security error.
		if (!canExecute(trans, issue)) {
			throw new MdaItSecurityException("Permission error for step: " + transitionId);
		}
		User user = getActualUser();
		dataService.changeWfStep(issue, user, identity, trans, comment, action);
	}

	/**
	 * Adding a comment requires only view permission on the issue.
	 */
	public void addComment(long id, String action, String comment) {
		IIssue issue = dataService.getIssueById(id);
		if (!canView(issue)) {
			throw new MdaItSecurityException("Permission error for issue: " + id);
		}
		User user = getActualUser();
		dataService.addComment(issue, user, action, comment);
	}

	public void deleteIssue(long id) {
		IIssue issue = dataService.getIssueById(id);
		if (!canDelete(issue)) {
			throw new MdaItSecurityException("Permission error, cannot delete Issue");
		}
		dataService.deleteIssue(id, issue);
	}

	public void updateIssue(long id, ItIssueEditTO edit, String action, String comment) {
		IIssue issue = dataService.getIssueById(id);
		if (!canEdit(issue)) {
			throw new MdaItSecurityException("Permission error, cannot update Issue");
		}
		User user = getActualUser();
		// The acting user's full name is appended after a space. For example, comment "done" by a
		// user named A B becomes "done A B".
		dataService.updateIssue(issue, user, edit, action, comment + " " + user.getFullName());
	}

	/**
	 * Keeps only the statuses this identity may view, in the order the data service returned them.
	 */
	public List<IWfStatus> getStatuses() {
		List<IWfStatus> allStatuses = dataService.getStatuses();
		List<IWfStatus> allowedStatuses = new ArrayList<>();
		for (IWfStatus status : allStatuses) {
			if (status.hasPermissionFor("view", identity, null)) {
				allowedStatuses.add(status);
			}
		}
		return allowedStatuses;
	}

	public long createIssue(ItIssueCreateTO createParameters, String action, String comment) {
		ItIssueEditTO edit = createParameters.getEdit();
		ItIssueType issueType = createParameters.getType();
		// The issue type is resolved before the create permission is checked, so an unknown type
		// fails first.
		IIssueType type = dataService.getIssueType(issueType);
		if (type == null) {
			throw new MdaItException("Cannot find issueType: " + issueType.toString());
		}
		// The first workflow step is used only to decide whether the caller may choose an
		// assignee.
		IWfStep step = type.associatedWorkflow().getFirstStep();
		if (!canCreate()) {
			throw new MdaItSecurityException("Permission error, cannot create Issue");
		}
		// The creator is the default assignee. The edit's assignee is used only when the first
		// step grants "assign" and the edit specifies one.
		String assignee = identity.getName();
		if (canAssign(step) && edit.getAssignee() != null) {
			assignee = edit.getAssignee().getUsername();
		}
		User user = getActualUser();
		User userAssignee = getUser(assignee);
		return dataService.createIssue(user, type, userAssignee, createParameters, action, comment);
	}

	public boolean canSeeOtherIssues() {
		return globalPerms.hasPermissionFor("seeOthersIssues", identity, null);
	}

	/**
	 * Only EDIT, ASSIGN and DELETE are computed here. Workflow transitions come from
	 * getAllowedTransition.
	 */
	public Set<ItActionId> getAllowedAction(long id) {
		IIssue issue = dataService.getIssueById(id);
		Set<ItActionId> actions = new HashSet<ItActionId>();
		if (canEdit(issue)) {
			actions.add(ItActionId.EDIT);
		}
		if (canAsign(issue)) {
			actions.add(ItActionId.ASSIGN);
		}
		if (canDelete(issue)) {
			actions.add(ItActionId.DELETE);
		}
		return actions;
	}

	public Collection<IWfTransition> getAllowedTransition(long id) {
		IIssue issue = dataService.getIssueById(id);
		IWfStep wfStep = issue.getCurrentWorkflowStep();
		List<IWfTransition> transitions = wfStep.getTransitions();
		return transitions.stream().filter(transition -> canExecute(transition, issue)).collect(Collectors.toList());
	}

	private boolean canView(IIssue issue) {
		return issue.hasPermissionFor("view", identity, null);
	}

	/**
	 * The global editOthersIssues permission is enough. Without it, the caller must own the issue
	 * and hold the issue-level edit permission.
	 */
	private boolean canEdit(IIssue issue) {
		if (globalPerms.hasPermissionFor("editOthersIssues", identity, null)) {
			return true;
		}
		return isOwner(issue) && issue.hasPermissionFor("edit", identity, null);
	}

	/**
	 * Unlike edit and delete, the issue-level assign check has no ownership condition and no
	 * global override.
	 */
	private boolean canAsign(IIssue issue) {
		return issue.hasPermissionFor("assign", identity, null);
	}

	private boolean canAssign(IWfStep step) {
		return step.hasPermissionFor("assign", identity, null);
	}

	/**
	 * Follows the same pattern as canEdit: global deleteOthersIssues, or ownership plus the
	 * issue-level delete permission.
	 */
	private boolean canDelete(IIssue issue) {
		if (globalPerms.hasPermissionFor("deleteOthersIssues", identity, null)) {
			return true;
		}
		return isOwner(issue) && issue.hasPermissionFor("delete", identity, null);
	}

	private boolean canExecute(IWfTransition trans, IIssue issue) {
		if (globalPerms.hasPermissionFor("changeStep", identity, null)) {
			return true;
		}
		// The issue is passed to the transition's permission check in a context map under the key
		// "issue".
		return isOwner(issue) && trans.hasPermissionFor("execute", identity, Collections.singletonMap("issue", issue));
	}

	private boolean isOwner(IIssue issue) {
		// Ownership means the assignee's username equals the identity name. Objects.equals also
		// treats two nulls as equal.
		return Objects.equals(issue.getAssignee().getUsername(), identity.getName());
	}

	public boolean canCreate() {
		return globalPerms.hasPermissionFor("createIssues", identity, null);
	}

	/**
	 * Every failure, including a failed lookup of the acting user, is rethrown wrapped in
	 * MdaItException.
	 */
	public void importTestIssues(String fileName) {
		try {
			dataService.importTestIssues(fileName, getActualUser());
		} catch (Exception e) {
			throw new MdaItException(e);
		}
	}

}
