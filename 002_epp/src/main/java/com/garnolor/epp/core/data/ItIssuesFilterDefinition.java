/*
 * Collects issue query settings (paging start and count, optional status and assignee, column
 * conditions joined by AND or OR, and sort columns) and writes them into an RdmFilterDefinition
 * for a DbIssueTable. Conditions and sort columns name logical keys, mostly IIssue KEY_ constants,
 * which the static convertToDbName map resolves to physical column names. initRdmFilter builds the
 * expression tree: status and assignee form an outer AND group, and the column conditions form an
 * inner group that is nested in the outer one when both exist. createCondition turns each
 * condition into a binary or emptiness expression, and string columns treat the empty string like
 * null.
 */
package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueTable;
import com.garnolor.epp.internal.core.data.db.filter.IssueColumn;
import com.garnolor.epp.internal.core.data.db.filter.ItFilterCondition;
import com.garnolor.epp.internal.core.data.db.filter.ItFilterSortColumn;
import com.garnolor.epp.internal.core.data.db.filter.StorageExpressionOperator;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ItIssuesFilterDefinition {

    /**
     * Filled by addColumnCondition. initRdmFilter joins these with AND or OR according to the and
     * flag.
     */
    protected final Collection<ItFilterCondition> columnConditions = new ArrayList<>();
    protected final Collection<ItFilterSortColumn> sortColumns = new ArrayList<>();

    /**
     * initRdmFilter reads neither start nor count; this class only exposes them through getStart
     * and getCount.
     */
    protected int start;
    protected int count = -1;
    /**
     * True joins the column conditions with AND, false with OR; setOrCondition sets it inverted.
     */
    protected boolean and = true;

    /**
     * When set, status and assignee always AND with the combined column conditions, whatever the
     * and flag says.
     */
    private Integer status = null;
    private String assignee = null;

    public ItIssuesFilterDefinition() {
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    /**
     * Nothing is checked here. The column key is resolved through convertToDbName only later, when
     * initRdmFilter builds the expression.
     */
    public void addColumnCondition(String column, StorageExpressionOperator operator, Value<Object> value, final boolean caseSensitive) {
        ItFilterCondition condition = new ItFilterCondition(column, operator, value, caseSensitive);
        columnConditions.add(condition);
    }

    /**
     * initRdmFilter hands sort columns to addColumnOrderBy in the order they were added.
     */
    public void addSortColumn(String column, boolean ascending) {
        sortColumns.add(new ItFilterSortColumn(column, ascending));
    }

    /**
     * Passing true switches only the column-condition group to OR; status and assignee stay ANDed.
     */
    public void setOrCondition(boolean orCondition) {
        and = !orCondition;
    }

    public Collection<ItFilterCondition> getColumnConditions() {
        return columnConditions;
    }

    public Collection<ItFilterSortColumn> getSortColumns() {
        return sortColumns;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    public boolean isAnd() {
        return and;
    }

    /**
     * Maps logical keys to physical issue-table column names. Besides the IIssue keys it accepts
     * "version", "custom" and "data", and it includes master_status and step_id, which
     * ALL_ATTR_KEYS lacks.
     */
    private static final Map<String, String> convertToDbName = new HashMap<>();

    static {
        convertToDbName.put(IIssue.KEY_ID, IssueColumn.ISSUE_ID.getColumn());
        convertToDbName.put("version", IssueColumn.ISSUE_VERSION.getColumn());
        convertToDbName.put(IIssue.KEY_MASTER_STATUS, IssueColumn.ISSUE_MASTER_STATUS.getColumn());
        convertToDbName.put(IIssue.KEY_STATUS, IssueColumn.ISSUE_STATUS.getColumn());
        convertToDbName.put(IIssue.KEY_STEP_ID, IssueColumn.ISSUE_STEP_ID.getColumn());
        convertToDbName.put(IIssue.KEY_TYPE, IssueColumn.ISSUE_TYPE_ID.getColumn());
        convertToDbName.put(IIssue.KEY_SEVERITY, IssueColumn.ISSUE_SEVERITY.getColumn());
        convertToDbName.put(IIssue.KEY_AUTHOR, IssueColumn.ISSUE_AUTHOR_NAME.getColumn());
        convertToDbName.put(IIssue.KEY_ASSIGNEE, IssueColumn.ISSUE_ASSIGNEE.getColumn());
        convertToDbName.put(IIssue.KEY_LAST_EDITOR, IssueColumn.ISSUE_LAST_EDITOR.getColumn());
        convertToDbName.put(IIssue.KEY_SYSTEM, IssueColumn.ISSUE_SYSTEM.getColumn());
        convertToDbName.put(IIssue.KEY_ENTITY, IssueColumn.ISSUE_ENTITY.getColumn());
        convertToDbName.put(IIssue.KEY_INSTANCE_ID, IssueColumn.ISSUE_INSTANCE_ID.getColumn());
        convertToDbName.put(IIssue.KEY_LABEL, IssueColumn.ISSUE_LABEL.getColumn());
        convertToDbName.put(IIssue.KEY_PROBLEM, IssueColumn.ISSUE_SUMMARY.getColumn());
        convertToDbName.put(IIssue.KEY_CREATION_DATE, IssueColumn.ISSUE_CREATION.getColumn());
        convertToDbName.put(IIssue.KEY_LAST_CHANGE, IssueColumn.ISSUE_CHANGE.getColumn());
        convertToDbName.put(IIssue.KEY_SCORE, IssueColumn.ISSUE_SCORE.getColumn());
        convertToDbName.put(IIssue.KEY_RECORDS, IssueColumn.ISSUE_NUM_RECORDS.getColumn());
        convertToDbName.put("custom", IssueColumn.ISSUE_CUSTOM.getColumn());
        convertToDbName.put("data", IssueColumn.ISSUE_DATA.getColumn());
    }

    /**
     * Sets the root expression and the ordering. For example, status 3 with no assignee and
     * conditions A and B under setOrCondition(true) gives and(status = 3, OR(A, B)). Without
     * status or assignee the root is just OR(A, B), and with nothing set no root expression is
     * assigned at all.
     */
    public void initRdmFilter(final RdmFilterDefinition rdmFilter, final DbIssueTable table) {
        final RdmFilterDefinition.IRdmMultiOperator multiFilterStatusOperator;
        // The outer group exists only when status or assignee is set, so an unfiltered query gets
        // no extra wrapper.
        if (status != null || assignee != null) {
            multiFilterStatusOperator = rdmFilter.createMultiOperator("and");
            if (status != null) {
                // Status and assignee are compared case-sensitively for equality, using the same
                // condition path as user-added columns.
                final ItFilterCondition c = new ItFilterCondition(IIssue.KEY_STATUS, StorageExpressionOperator.EQ,
                        new Value<Object>(status), true);
                multiFilterStatusOperator.addExpression(createCondition(c, rdmFilter, table));            }
            if (assignee != null) {
                final ItFilterCondition c = new ItFilterCondition(IIssue.KEY_ASSIGNEE, StorageExpressionOperator.EQ,
                        new Value<Object>(assignee), true);
                multiFilterStatusOperator.addExpression(createCondition(c, rdmFilter, table));
            }
        } else {
            multiFilterStatusOperator = null;
        }

        final RdmFilterDefinition.IRdmMultiOperator multiOperatorConditions;
        if (columnConditions.size() > 0) {
            // The and flag picks the joiner for all user-added conditions together; mixing AND and
            // OR within this group is not possible.
            multiOperatorConditions = rdmFilter.createMultiOperator(and ? "AND" : "OR");
            for (ItFilterCondition col : columnConditions) {
                multiOperatorConditions.addExpression(createCondition(col, rdmFilter, table));
            }
        } else {
            multiOperatorConditions = null;
        }

        // Nesting the column group inside the status/assignee group keeps those two filters
        // mandatory even in OR mode.
        if (multiFilterStatusOperator != null) {
            if (multiOperatorConditions != null) {
                multiFilterStatusOperator.addExpression(multiOperatorConditions);
            }
            rdmFilter.setRootExpression(multiFilterStatusOperator);
        } else if (multiOperatorConditions != null) {
            rdmFilter.setRootExpression(multiOperatorConditions);
        }

        // Each sort key also passes through convertToDbName, so it must be one of the mapped keys.
        for (ItFilterSortColumn col : sortColumns) {
            rdmFilter.addColumnOrderBy(table.getPhysicalTable().getColumn(convertToDbName.get(col.getColumn())), col.isAscending());
        }
    }

    /**
     * Looks up the physical column twice, once for the column expression and once for its type.
     * The literal is built from the condition's value even for IS_EMPTY and IS_NOT_EMPTY, which
     * then ignore it.
     */
    private static RdmFilterDefinition.IRdmFilterExpression createCondition(final ItFilterCondition c, final RdmFilterDefinition rdmFilter, final DbIssueTable table) {
        final RdmFilterDefinition.IRdmExpression column = rdmFilter.createColumnExpression(table.getPhysicalTable().getColumn(convertToDbName.get(c.getColumn())), c.isCaseSensitive());
        final RdmColumnType type = table.getPhysicalTable().getColumn(convertToDbName.get(c.getColumn())).getType();
        final RdmFilterDefinition.IRdmExpression expression = rdmFilter.createLiteralExpression(c.getValue().getValue(), type, c.isCaseSensitive());
        // The ten comparison operators share one path: getStringOperator supplies the operator
        // text for a binary expression between column and literal.
        switch (c.getOperator()) {
            case EQ:
            case NEQ:
            case CONTAINS:
            case EXCEPT:
            case BEGINS_WITH:
            case ENDS_WITH:
            case GTE:
            case GT:
            case LTE:
            case LT:
                return rdmFilter.createBinaryOperator(c.getOperator().getStringOperator(), column, expression);

            case IS_EMPTY:
                return createIsEmptyOperator(rdmFilter, column, type);

            case IS_NOT_EMPTY:
                return createIsNotEmptyOperator(rdmFilter, column, type);

            // Any operator not listed above aborts the whole filter build with
            // IllegalStateException.
            default:
                throw new IllegalStateException("Internal error.");
        }
    }

    /**
     * For string columns, empty means null or equal to "", so the result is OR(isEmpty(col), col =
     * ""); other types use only the plain emptiness test.
     */
    private static RdmFilterDefinition.IRdmFilterExpression createIsEmptyOperator(final RdmFilterDefinition rdmFilter, RdmFilterDefinition.IRdmExpression expr,
                                                                                 final RdmColumnType type) {
        if (RdmColumnType.STRING.equals(type)) {
            final RdmFilterDefinition.IRdmMultiOperator op = rdmFilter.createMultiOperator("or");
            final RdmFilterDefinition.IRdmExpression expression = rdmFilter.createLiteralExpression("", type, true);
            final RdmFilterDefinition.IRdmFilterExpression condition = rdmFilter.createBinaryOperator("=", expr, expression);
            final RdmFilterDefinition.IRdmFilterExpression conditionNull = rdmFilter.createIsEmptyOperator(expr);
            op.addExpression(conditionNull);
            op.addExpression(condition);
            return op;
        }
        return rdmFilter.createIsEmptyOperator(expr);
    }

    /**
     * The mirror of createIsEmptyOperator. For strings it builds AND(isNotEmpty(col), col != ""),
     * so empty strings are excluded as well as nulls.
     */
    private static RdmFilterDefinition.IRdmFilterExpression createIsNotEmptyOperator(final RdmFilterDefinition rdmFilter, RdmFilterDefinition.IRdmExpression expr,
                                                                                 final RdmColumnType type) {
        if (RdmColumnType.STRING.equals(type)) {
            final RdmFilterDefinition.IRdmMultiOperator op = rdmFilter.createMultiOperator("and");
            final RdmFilterDefinition.IRdmExpression expression = rdmFilter.createLiteralExpression("", type, true);
            final RdmFilterDefinition.IRdmFilterExpression condition = rdmFilter.createBinaryOperator("!=", expr, expression);
            final RdmFilterDefinition.IRdmFilterExpression conditionNull = rdmFilter.createIsNotEmptyOperator(expr);
            op.addExpression(conditionNull);
            op.addExpression(condition);
            return op;
        }
        return rdmFilter.createIsNotEmptyOperator(expr);
    }
}
