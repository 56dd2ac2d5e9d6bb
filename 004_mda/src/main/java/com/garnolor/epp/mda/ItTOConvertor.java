/*
 * Static helpers that convert between the EPP issue model and the transfer objects exchanged with
 * clients. Issue records are flattened into seven named columns whose ids and titles come from the
 * columnTypes table. Details add the history, parsed open actions, allowed actions and labelled
 * workflow transitions. Status and transition labels come from the IMdaIssueLabelProvider when it
 * returns one, otherwise from the workflow object itself. convertFilters goes the other way: it
 * turns a client table filter, plus status and assignee limits, into an ItIssuesFilterDefinition,
 * mapping operator names onto StorageExpressionOperator constants. Both static collections are
 * filled once in the static initialiser and only read by this class afterwards.
 */
package com.garnolor.epp.mda;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueState;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.workflow.IWfStatus;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfTransition;
import com.garnolor.epp.internal.core.data.db.filter.StorageExpressionOperator;
import com.garnolor.epp.mda.parsers.ItActionParser;
import com.garnolor.lib.authclient.core.model.User;
import com.garnolor.mda.client.services.to.data.MdaColumnIdTO;
import com.garnolor.mda.client.services.to.data.MdaDataTypeTO;
import com.garnolor.mda.client.services.to.data.MdaPlainColumnValueTO;
import com.garnolor.mda.client.services.to.data.MdaTypedDataObjectTO;
import com.garnolor.mda.client.services.to.data.filters.MdaTableFilterTO;
import com.garnolor.mda.it.shared.constant.ItActionId;
import com.garnolor.mda.it.shared.constant.ItIssueType;
import com.garnolor.mda.it.shared.to.ItIssueDetailTO;
import com.garnolor.mda.it.shared.to.ItIssueListTO;
import com.garnolor.mda.it.shared.to.ItStatusesTO;
import com.garnolor.mda.it.shared.to.in.ItHistoryTO;
import com.garnolor.mda.it.shared.to.in.ItIssueMessagesTO;
import com.garnolor.mda.it.shared.to.in.ItOpenActionTO;
import com.garnolor.mda.it.shared.to.in.ItRecordTO;
import com.garnolor.mda.it.shared.to.in.ItSeverityTO;
import com.garnolor.mda.it.shared.to.in.ItUserTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mda.shared.issues.IMdaIssueLabelProvider;
import com.garnolor.mda.shared.issues.ItIssueState;
import com.garnolor.mdm.shared.to.IdTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItTOConvertor {
    /**
     * Keyed by the column names that createIssue looks up; each entry pairs the column id with its
     * display title.
     */
    private static Map<String, MdaColumnIdTO> columnTypes = new HashMap<>();
    /**
     * Columns whose case sensitivity comes from the filter operand; conditions on any other column
     * are always treated as case-sensitive.
     */
    static final List<String> caseSensitiveColumns;

    static {
        columnTypes.put("id", new MdaColumnIdTO("id", "Id"));
        columnTypes.put("system", new MdaColumnIdTO("system", "System"));
        columnTypes.put("status", new MdaColumnIdTO("status", "Wf Step"));
        columnTypes.put("label", new MdaColumnIdTO("label", "Issue Type"));
        columnTypes.put("description", new MdaColumnIdTO("description", "Issue Summary"));
        columnTypes.put("assignee", new MdaColumnIdTO("assignee", "Assignee"));
        columnTypes.put("lastChange", new MdaColumnIdTO("lastChange", "Changed"));
        caseSensitiveColumns = Arrays.asList("system", "label", "description");
    }

    /**
     * countIssues is copied as given, so the caller decides whether it is a total across pages or
     * the size of this list.
     */
    public static ItIssueListTO createIssueList(Iterable<IIssue> issues, int countIssues) {
        ItIssueListTO issuesTO = new ItIssueListTO();
        List<ItRecordTO> recs = new ArrayList<>();

        for (IIssue issue : issues) {
            recs.add(createIssue(issue));
        }

        issuesTO.setIssues(recs);
        issuesTO.setCount(countIssues);

        return issuesTO;
    }

    public static ItIssueDetailTO createIssueDetail(IIssue issue,
                                                    Set<ItActionId> actions,
                                                    Collection<IWfTransition> allowedTransition,
                                                    IMdaIssueLabelProvider labelProvider) {
        // Missing custom attributes become empty strings, so the detail never carries a null
        // description.
        String descriptionText = issue.getCustomAttributeValue("description_text");
        if (descriptionText == null )
            descriptionText = "";

        IWfStep wfStep = issue.getCurrentWorkflowStep();
        // Status ids must be numeric strings: createStatus parses them with Integer.parseInt,
        // which throws NumberFormatException on anything else.
        ItIssueState issueState = createStatus(wfStep.getStatus(), labelProvider);

        ItRecordTO issueRecord = createIssue(issue);
        // Only the type id mda_issue is recognised; any other type leaves the issue type in the
        // detail null.
        ItIssueType type = getIssueType(issue.getType().getId());

        ItIssueDetailTO issueTO = new ItIssueDetailTO(
                issueRecord,
                createIssueHistory(issue),
                type,
                descriptionText,
                issueState);

        String actionsDes = issue.getCustomAttributeValue("action");
        if (actionsDes == null) {
            actionsDes = "";
        }
        // An absent action attribute is parsed as empty text rather than passed as null.
        ItOpenActionTO[] openActions = ItActionParser.parseAll(actionsDes);
        issueTO.setOpenActions(openActions);
        issueTO.setAllowedActions(actions);
        Collection<ItWfTransitionTO> transitionTOS = new ArrayList<>();
        for (IWfTransition transition : allowedTransition) {
            // The provider's label wins and the transition's own label is the fallback; origin and
            // target step ids must parse as integers.
            String label = labelProvider.getTransitionLabel(transition.getId());
            transitionTOS.add(new ItWfTransitionTO(transition.getId(),
                    label != null ? label : transition.getLabel(),
                    Integer.valueOf(transition.getOrigin().getId()),
                    Integer.valueOf(transition.getTarget().getId())));
        }
        issueTO.setTransitions(transitionTOS.toArray(new ItWfTransitionTO[0]));

        return issueTO;
    }

    private static ItIssueType getIssueType(String id) {
        switch (id) {
            case "mda_issue":
                return ItIssueType.MDA_ISSUE;
            default:
                return null;
        }
    }

    private static ItIssueState createStatus(IWfStatus status,
                                             IMdaIssueLabelProvider labelProvider) {
        // Example: a status with id "3" and no provider label becomes ItIssueState(3,
        // status.getLabel()).
        int id = Integer.parseInt(status.getId());
        String statusLabel = labelProvider.getStatusLabel(id);

        return new ItIssueState(id, statusLabel != null ? statusLabel : status.getLabel());
    }

    /**
     * Builds one row in the fixed column order id, system, status, label, description, assignee,
     * lastChange. The status cell holds the numeric status id, not its label. The severity is
     * resolved from the numeric value of the issue's severity.
     */
    private static ItRecordTO createIssue(IIssue issue) {
        List<MdaPlainColumnValueTO> columnValues = new ArrayList<>();

        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("id"),
                MdaTypedDataObjectTO.objectTo(issue.getId(), MdaDataTypeTO.LONG_INT)));
        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("system"),
                MdaTypedDataObjectTO.objectTo(issue.getSystem(), MdaDataTypeTO.STRING)));
        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("status"),
                MdaTypedDataObjectTO.objectTo(Integer.valueOf(issue.getCurrentWorkflowStep().getStatus().getId()), MdaDataTypeTO.INTEGER)));
        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("label"),
                MdaTypedDataObjectTO.objectTo(issue.getLabel(), MdaDataTypeTO.STRING)));
        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("description"),
                MdaTypedDataObjectTO.objectTo(issue.getProblem(), MdaDataTypeTO.STRING)));
        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("assignee"),
                MdaTypedDataObjectTO.objectTo(issue.getAssigneeName(), MdaDataTypeTO.STRING)));
        columnValues.add(new MdaPlainColumnValueTO(columnTypes.get("lastChange"),
                MdaTypedDataObjectTO.objectTo(issue.getLastChangeTimestamp(), MdaDataTypeTO.DATETIME)));

        MdaPlainColumnValueTO[] arrayColumnValues = columnValues.toArray(new MdaPlainColumnValueTO[0]);
        int severityValue = issue.getSeverity().getValue();
        ItSeverityTO severity = ItSeverityTO.resolve(severityValue);

        return new ItRecordTO(new IdTO(issue.getId()), severity, arrayColumnValues);
    }

    private static Map<String, Collection<ItIssueMessagesTO>> createIssueMessages(IIssue issue) {
        Map<String, Collection<Message>> messagesMap = issue.getMessagesAsMap();
        Map<String, Collection<ItIssueMessagesTO>> messagesMapTO = new HashMap<>();

        Set<String> keys = messagesMap.keySet();
        for (String key : keys) {
            Collection<Message> messages = messagesMap.get(key);
            ArrayList<ItIssueMessagesTO> messagesTO = new ArrayList<>();
            for (Message message : messages) {
                ItIssueMessagesTO messageTO = new ItIssueMessagesTO(
                        message.getMessage(),
                        message.getSeverity().getValue());
                messagesTO.add(messageTO);
            }
            messagesMapTO.put(key, messagesTO);
        }

        return messagesMapTO;
    }

    /**
     * One entry per issue state, in the order getHistory returns them; states without a user get a
     * null user TO.
     */
    private static ItHistoryTO[] createIssueHistory(IIssue issue) {
        List<IIssueState> history = issue.getHistory();
        ArrayList<ItHistoryTO> historyTO = new ArrayList<>();

        for (IIssueState historyItem : history) {
            User user = historyItem.getUser();
            ItHistoryTO historyItemTO = new ItHistoryTO(
                    createUser(user),
                    historyItem.getAction(),
                    historyItem.getComment(),
                    historyItem.getTimestamp(),
                    historyItem.getVersion());
            historyTO.add(historyItemTO);
        }

        return historyTO.toArray(new ItHistoryTO[0]);
    }

    /**
     * Returns null for a null user and falls back to the username when the full name is null or
     * empty. Example: full name "" and username "u1" give ItUserTO("u1", "u1").
     */
    public static ItUserTO createUser(User user) {
        if (user == null) {
            return null;
        }

        String fullName = user.getFullName();

        if (fullName == null || fullName.isEmpty()) {
            fullName = user.getUsername();
        }

        return new ItUserTO(fullName, user.getUsername());
    }

    /**
     * Keeps the order of the input list; each label is resolved the same way as in
     * createIssueDetail.
     */
    public static ItStatusesTO createIssueStatuses(List<IWfStatus> allStatuses,
                                                   IMdaIssueLabelProvider labelProvider) {
        List<ItIssueState> listStatuses = new ArrayList<>();

        for (IWfStatus status : allStatuses) {
            ItIssueState issueStatus = createStatus(status, labelProvider);
            listStatuses.add(issueStatus);
        }

        ItIssueState[] arrayStatuses = listStatuses.toArray(new ItIssueState[0]);

        return new ItStatusesTO(arrayStatuses);
    }

    public static ItIssuesFilterDefinition convertFilters(MdaTableFilterTO filter, Integer itStatusId, String assignee) {
        ItIssuesFilterDefinition filterDef = new ItIssuesFilterDefinition();

        // Status and assignee are set even when null; the client's or-flag is passed straight to
        // the filter definition.
        filterDef.setStatus(itStatusId);
        filterDef.setAssignee(assignee);
        filterDef.setOrCondition(filter.isSqlConditionsJoinedByOr());

        // Each client condition becomes one column condition. Its first operand supplies the
        // value, or null when there is none. Its operator name must match a
        // StorageExpressionOperator constant exactly, or the whole conversion fails with
        // IllegalStateException.
        for (MdaTableFilterTO.MdaTableColumnFilterTO andCondition : filter.getAndConditions()) {

            String operator = andCondition.getOperator();
            String column = andCondition.getOp1().getColumnName();

            Object columnValue = getColumnValue(andCondition);
            boolean caseSensitive = isColumnCaseSensitive(andCondition, columnValue, column);

            filterDef.addColumnCondition(column, convertOperator(operator), new Value(columnValue), caseSensitive);
        }

        MdaTableFilterTO.MdaTableOrderTO[] orders = filter.getOrders();
        // Client orders are added in sequence, each with the negation of isDesc as its flag. With
        // no orders, id is added with false, the same flag a descending client order gets.
        if (orders.length > 0) {
            for (MdaTableFilterTO.MdaTableOrderTO order : orders) {
                filterDef.addSortColumn(order.getColumnName(), !order.isDesc());
            }
        } else {
            filterDef.addSortColumn("id", false);
        }
        return filterDef;
    }

    /**
     * Returns null when there are no operands or the first one has no value; only the first
     * operand is ever read.
     */
    private static Object getColumnValue(MdaTableFilterTO.MdaTableColumnFilterTO andCondition) {
        if (andCondition.getOperands() != null &&
            andCondition.getOperands().length > 0 &&
            andCondition.getOperands()[0].getValue() != null) {
            return andCondition.getOperands()[0].getValue().toObject();
        }
        return null;
    }

    /**
     * The operand decides only for the listed text columns, and only when a value exists. Example:
     * a condition on status returns true whatever the operand says, and so does one on system with
     * a null value.
     */
    private static boolean isColumnCaseSensitive(MdaTableFilterTO.MdaTableColumnFilterTO andCondition, Object value, String column) {
        if (value != null && caseSensitiveColumns.contains(column)) {
            return andCondition.getOperands()[0].isCaseSensitive();
        }
        return true;
    }

    /**
     * Matches the exact, case-sensitive enum constant name, so a name that differs only in case is
     * rejected.
     */
    private static StorageExpressionOperator convertOperator(String operator) {
        for (StorageExpressionOperator op : StorageExpressionOperator.values()) {
            if (op.name().equals(operator)) {
                return op;
            }
        }
        throw new IllegalStateException("Internal error. Unknown operator " + operator);
    }
}
