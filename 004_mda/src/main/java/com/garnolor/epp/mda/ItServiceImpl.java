/*
 * Serves issue-tracking requests for one user by delegating each operation to an ItServiceProxy
 * and turning the results into transfer objects through ItTOConvertor. The constructor takes the
 * label provider from the visitor. It also builds an audit log bound to the visitor's event bus
 * and to the proxy's actual user name. The assignee, workflow-step, comment, delete, update and
 * create calls, as well as getIssueById, run the proxy call first and write the audit entry only
 * after it returns, so a call that throws leaves no audit record. close() runs the closer supplied
 * at construction.
 */
package com.garnolor.epp.mda;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.mda.audit.MdaItAuditLog;
import com.garnolor.epp.mda.data.ItMdaVisitor;
import com.garnolor.epp.mda.proxy.ItServiceProxy;
import com.garnolor.mda.client.services.to.MdaServiceCallTO;
import com.garnolor.mda.client.services.to.MdaServiceResultTO;
import com.garnolor.mda.client.services.to.data.MdaIssueSearchRequestTO;
import com.garnolor.mda.it.shared.IItService;
import com.garnolor.mda.it.shared.MdaItException;
import com.garnolor.mda.it.shared.constant.ItActionId;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.ItIssueDetailTO;
import com.garnolor.mda.it.shared.to.ItIssueInfoArrayTO;
import com.garnolor.mda.it.shared.to.ItIssueListTO;
import com.garnolor.mda.it.shared.to.ItStatusesTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoArrayTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoTO;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mda.shared.issues.IMdaIssueLabelProvider;
import com.garnolor.mdm.shared.to.IdTO;
import com.garnolor.mdm.shared.to.UserTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItServiceImpl implements IItService {

    private final ItServiceProxy proxy;
    private IMdaIssueLabelProvider labelProvider;
    /**
     * Release action supplied by the creator of this service; close() is its only caller here.
     */
    private Runnable closer;
    /**
     * Records each audited operation under the user name resolved in the constructor.
     */
    private MdaItAuditLog auditLog;

    public ItServiceImpl(ItServiceProxy proxy, ItMdaVisitor itMdaVisitor, Runnable closer) {
        this.proxy = proxy;
        this.labelProvider = itMdaVisitor.getMdaIssueLabelProvider();
        this.closer = closer;

        try {
            // An MdaItException thrown while resolving the user or building the audit log is
            // rethrown with a fixed message, with the original kept as cause.
            auditLog = new MdaItAuditLog(itMdaVisitor.getEventBus(), proxy.getActualUser().getUsername());
        } catch (MdaItException e) {
            throw new MdaItException("Internal error. Invalid user.", e);
        }
    }

    @Override
    public void close() {
        // Delegates entirely to the closer; any exception it throws propagates to the caller.
        closer.run();
    }

    @Override
    public ItIssueInfoArrayTO showIssues(ItEntityInfoArrayTO entityInfoArrayTO) {
        // A null type makes the switch throw NullPointerException before the default branch is
        // reached.
        ItIssueTypeActionId type = entityInfoArrayTO.getType();

        switch (type) {
            // Q and N requests also collect the M-type issues on the same records and merge both
            // sets. Example: records holding Q issues 1 and 2 and M issue 5 return ids 1, 2 and 5.
            case Q:
            case N:
                HashSet<IdTO> infoTOs = findIssuesOnRecords(entityInfoArrayTO, type);
                HashSet<IdTO> infoTOsM = findIssuesOnRecords(entityInfoArrayTO, ItIssueTypeActionId.M);
                infoTOs.addAll(infoTOsM);
                return createIssueInfoArrayTO(infoTOs);
            case M:
                HashSet<IdTO> candidates = findIssuesOnRecords(entityInfoArrayTO, type);
                // Both branches produce the same shape; an empty candidate set still yields an
                // array TO carrying the canCreate flag.
                if (!candidates.isEmpty()) {
                    return createIssueInfoArrayTO(candidates);
                } else {
                    return createIssueInfoArrayTO(new HashSet<>());
                }
            default:
                // Any enum constant other than Q, N or M is rejected here.
                throw new MdaItException("Bad issue type: " + type.toString());
        }
    }

    /**
     * Every result, empty or not, carries the proxy's answer on whether the current user may
     * create issues.
     */
    private ItIssueInfoArrayTO createIssueInfoArrayTO(HashSet<IdTO> infoTOs) {
        IdTO[] array = infoTOs.toArray(new IdTO[0]);
        ItIssueInfoArrayTO itIssueInfoArrayTO = new ItIssueInfoArrayTO(array);
        itIssueInfoArrayTO.setCanCreate(proxy.canCreate());

        return itIssueInfoArrayTO;
    }

    /**
     * Queries the proxy once per entity in the request and gathers the ids of every issue of the
     * given type into one set. Entities for which the proxy returns null are skipped. The set's
     * iteration order is unspecified, so the returned array has no guaranteed order.
     */
    private HashSet<IdTO> findIssuesOnRecords(ItEntityInfoArrayTO entityInfoArrayTO, ItIssueTypeActionId type) {
        HashSet<IdTO> infoTOs = new HashSet<>();
        for (ItEntityInfoTO info : entityInfoArrayTO.getInfoArray()) {
            Collection<Long> value = proxy.getMdaIssues(info.getId(), type);
            if (value == null) {
                continue;
            }
            for (Long mdaIssueValue : value) {
                infoTOs.add(new IdTO(mdaIssueValue));
            }
        }

        return infoTOs;
    }

    @Override
    public ItIssueListTO getIssueList(MdaIssueSearchRequestTO search) {
        String assignee = null;

        // Users who may not see other users' issues are limited to their own even when they did
        // not ask for it. Example: onlyMyIssues false with canSeeOtherIssues false still sets the
        // assignee to the actual user.
        if (search.isOnlyMyIssues() || !proxy.canSeeOtherIssues()) {
            assignee = proxy.getActualUser().getUsername();
        }

        // Only the id of the requested state reaches the filter; a null state gives a null status
        // id.
        ItIssuesFilterDefinition filterDef = ItTOConvertor.convertFilters(search.getFilter(), search.getState() != null ? search.getState().getId() : null, assignee);
        // from and size pass through unchanged; the list count comes from totalCount(), unlike
        // getIssuesByIds, which counts the issues returned.
        IIssuePagedResultSet<IIssue> issues = proxy.findIssues(filterDef, search.getFrom(), search.getSize());

        return ItTOConvertor.createIssueList(issues.getRecords(), issues.totalCount());
    }

    @Override
    public ItIssueListTO getIssuesByIds(ItIssueInfoArrayTO infos) {
        List<Long> ids = new ArrayList<>();
        // Ids are collected in request order; the count reported is the size of the returned list,
        // so it reflects what the proxy returned, not how many ids were asked for.
        for (IdTO info : infos.getInfoArray()) {
            ids.add(info.getId());
        }
        List<IIssue> issues = proxy.findIssuesById(ids);
        return ItTOConvertor.createIssueList(issues, issues.size());
    }

    @Override
    public ItIssueDetailTO getIssueById(IdTO idTO) {
        // The issue, its allowed actions and its allowed transitions come from three separate
        // proxy calls for the same id; the audit entry is written only after all three succeed.
        Long id = idTO.getId();
        IIssue issue = proxy.getIssueById(id);
        Set<ItActionId> actions = proxy.getAllowedAction(id);
        Collection<IWfTransition> allowedTransition = proxy.getAllowedTransition(id);

        // audit log
        auditLog.getIssueById(idTO);

        return ItTOConvertor.createIssueDetail(issue, actions, allowedTransition, labelProvider);
    }

    @Override
    public MdaServiceCallTO changeIssueAssignee(IdTO id, UserTO assignee, String comment, String action) {
        // Only the assignee's username reaches the proxy, while the full UserTO goes to the audit
        // log.
        proxy.changeIssueAssignee(id.getId(), assignee.getUsername(), comment, action);
        // audit log
        auditLog.changeIssueAssignee(id, assignee, comment, action);
        return new MdaServiceCallTO();
    }

    @Override
    public MdaServiceCallTO changeWfStep(IdTO id, ItWfTransitionTO stepName, String comment, String action) {
        proxy.changeWfStep(id.getId(), stepName, comment, action);
        // audit log
        auditLog.changeWfStep(id, stepName, comment, action);
        return new MdaServiceCallTO();
    }

    @Override
    public MdaServiceCallTO addComment(IdTO id, String comment, String action) {
        // The proxy takes action before comment, the reverse of this method's own parameter order.
        proxy.addComment(id.getId(), action, comment);
        // audit log
        auditLog.addComment(id, comment, action);
        return new MdaServiceCallTO();
    }

    @Override
    public MdaServiceCallTO deleteIssue(IdTO id) {
        proxy.deleteIssue(id.getId());
        // audit log
        auditLog.deleteIssue(id);
        return new MdaServiceCallTO();
    }

    @Override
    public MdaServiceCallTO updateIssue(IdTO id, ItIssueEditTO edit, String action, String comment) {
        // The audit entry records the id, action and comment but not the edit contents.
        proxy.updateIssue(id.getId(), edit, action, comment);
        // audit log
        auditLog.updateIssue(id, action, comment);
        return new MdaServiceCallTO();
    }

    @Override
    public ItStatusesTO getStatuses() {
        // Labels are resolved through the label provider, falling back to each status's own label.
        List<IWfStatus> allowedStatuses = proxy.getStatuses();
        return ItTOConvertor.createIssueStatuses(allowedStatuses, labelProvider);
    }

    @Override
    public MdaServiceResultTO<IdTO> createIssue(ItIssueCreateTO createParameters, String action, String comment) {
        // The audit entry logs the create parameters, action and comment; the new id is not passed
        // to it.
        long newId = proxy.createIssue(createParameters, action, comment);

        auditLog.createIssueAudit(createParameters, action, comment);

        return new MdaServiceResultTO<>(new IdTO(newId));
    }

    @Override
    public void importTestIssues(String fileName) {
        // Passes the file name straight to the proxy; no audit entry is written.
        proxy.importTestIssues(fileName);
    }

}
