/*
 * Reads and writes issue rows in the dqit_issue table with plain JDBC on one shared connection,
 * together with their history, attachment, in-list and role rows. Every read goes through
 * positional mappers such as makeIssue, so each select must keep the exact column order of the
 * field lists declared at the top. Insert and update share setUpsertParameters, which works
 * because both statements list the columns in the same order with a_id last. Searches turn model
 * field names into SQL through constraintMap: createSearchConstraints builds (fragment, value)
 * pairs, and applySearchConstraints binds them after any role pairs from getValidRoles.
 * IssueRoleDao keeps the role rows and is called before each issue insert, update or delete. A
 * second search path, findMdaFilterIssues, goes through the RDM persistence layer instead of JDBC.
 */
package com.garnolor.epp.internal.core.data.db.dao;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.internal.core.data.db.DbIssue;
import com.garnolor.epp.internal.core.data.db.filter.IssueColumn;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssueDao {

    /**
     * Equals the number of columns in ISSUE_FIELDS and of placeholders in ISSUE_INSERT and
     * ISSUE_UPDATE (21).
     */
    public static final int NUM_ISSUE_FIELDS = 21;

    /**
     * This field is not final. The static SQL constants below copy its value at class
     * initialisation, while the queries built inside methods read it each time they run.
     */
    public static String TABLE_NAME = "dqit_issue";

    /**
     * a_id is the last column so that setUpsertParameters can bind id at index 21 for both this
     * insert and the update, where index 21 is the where-clause parameter.
     */
    private static final String ISSUE_INSERT =
    		"insert into " + TABLE_NAME + "(a_version, a_status, a_master_status, a_step_id, a_type_id," +
            "a_severity, a_label, a_problem, a_author_name, a_assignee_name, a_last_editor_name," +
            "a_system, a_entity, a_instance_id," +
            "a_creation_timestamp, a_last_change_timestamp," +
            "a_score, a_num_records, a_custom_attr, a_data, a_id)" +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Sets the same 20 columns in the same order as ISSUE_INSERT, then takes a_id as parameter 21
     * in the where clause.
     */
    private static final String ISSUE_UPDATE =
    		"update " + TABLE_NAME + " set a_version=?, a_status=?, a_master_status = ?, a_step_id=?, a_type_id=?, " +
            "a_severity=?, a_label=?, a_problem=?, a_author_name=?, a_assignee_name=?, a_last_editor_name=?," +
            "a_system=?, a_entity=?, a_instance_id=?, " +
            "a_creation_timestamp=?, a_last_change_timestamp=?, " +
            "a_score=?, a_num_records=?, a_custom_attr = ?, a_data=? where a_id = ?";

    /**
     * Same columns and order as ISSUE_FIELDS without the trailing a_data. makeIssue with
     * load=false therefore only reads positions 1 to 20. This order (master_status before status)
     * differs from the insert list, and makeIssue reads by this order.
     */
    private static final String ISSUE_FIELDS_NO_DATA =
            "i.a_id, i.a_version, i.a_master_status, i.a_status, i.a_step_id, i.a_type_id, " +
            "i.a_severity, i.a_label, i.a_problem, i.a_author_name, i.a_assignee_name, i.a_last_editor_name, " +
            "i.a_system, i.a_entity, i.a_instance_id, i.a_creation_timestamp, i.a_last_change_timestamp, " +
            "i.a_score, i.a_num_records, i.a_custom_attr";

    private static final String ISSUE_FIELDS =
            "i.a_id, i.a_version, i.a_master_status, i.a_status, i.a_step_id, i.a_type_id, " +
            "i.a_severity, i.a_label, i.a_problem, i.a_author_name, i.a_assignee_name, i.a_last_editor_name, " +
            "i.a_system, i.a_entity, i.a_instance_id, i.a_creation_timestamp, i.a_last_change_timestamp, " +
            "i.a_score, i.a_num_records, i.a_custom_attr, i.a_data";

    /**
     * Positions 1 to 4 here are what makeMdaIssue reads.
     */
    private static final String MDA_ISSUE_FIELDS =
            "i.a_id, i.a_entity, i.a_instance_id, i.a_step_id";

    /**
     * The same 16-column list serves both HISTORY_INSERT and the history selects, so
     * insertHistoryItem and makeHistoryItem use matching indexes 1 to 16.
     */
    private static final String HISTORY_FIELDS =
            "a_issue_id, a_version, a_master_status, a_status, a_step_id, a_severity, " +
            "a_user_name, a_label, a_problem, a_action, a_action_timestamp, a_score, " +
            "a_num_records, a_comment, a_custom_attr, a_data";

    private static final String HISTORY_INSERT =
    		"insert into dqit_issue_history (" + HISTORY_FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String DELETE_ISSUE =
    		"delete from " + TABLE_NAME + " where a_id = ?";

    /**
     * makeAttachmentItem reads these four columns by position. The insert takes the id from the
     * bean rather than generating one.
     */
    private static final String ATTACHMENT_FIELDS = "a_id, a_issue_id, a_name, a_size";

    private static final String ATTACHMENT_INSERT =
            "insert into dqit_issue_attach(" + ATTACHMENT_FIELDS + ") values (?, ?, ?, ?)";

    private static final String ATTACHMENT_UPDATE =
            "update dqit_issue_attach set a_size = ? where a_id = ?";

    private static final String ATTACHMENT_DELETE =
            "delete from dqit_issue_attach where a_id = ?";

    /**
     * Each user-replace statement takes the new name as parameter 1 and the old name as parameter
     * 2, which is the order executeUserReplaceQuery binds them.
     */
    private static final String USER_REPLACE_ISSUE_ASSIGNEE =
            "update " + TABLE_NAME + " set a_assignee_name=? where a_assignee_name=?";

    private static final String USER_REPLACE_ISSUE_AUTHOR =
            "update " + TABLE_NAME + " set a_author_name=? where a_author_name=?";

    private static final String USER_REPLACE_ISSUE_LEDITOR =
            "update " + TABLE_NAME + " set a_last_editor_name=? where a_last_editor_name=?";

    private static final String USER_REPLACE_HISTORY =
            "update dqit_issue_history set a_user_name=? where a_user_name=?";

    /**
     * Maps a model field name (used as a search key, sort column or group name) to its SQL column
     * expression and Java type. It is written only during static initialisation and only read
     * afterwards.
     */
    private static final Map<String, ColumnDescriptor> constraintMap = new HashMap<String, ColumnDescriptor>();

    static {
        // Every entry except "role" carries the "i." alias of the issue table. "role" is used
        // inside the subquery on dqit_issue_role, where that alias does not exist.
        registerColumnDescriptor(new ColumnDescriptor("id", "i.a_id", Long.class));
        registerColumnDescriptor(new ColumnDescriptor("instanceId", "i.a_instance_id", String.class));
        registerColumnDescriptor(new ColumnDescriptor("type", "i.a_type_id", String.class));
        registerColumnDescriptor(new ColumnDescriptor("master_status", "i.a_master_status", Long.class));
        registerColumnDescriptor(new ColumnDescriptor("status", "i.a_status", Long.class));
        registerColumnDescriptor(new ColumnDescriptor("assignee", "i.a_assignee_name", String.class));
        registerColumnDescriptor(new ColumnDescriptor("author", "i.a_author_name", String.class));
        registerColumnDescriptor(new ColumnDescriptor("lastEditor", "i.a_last_editor_name", String.class));
        // Severity is stored as an int. Searches bind IssueSeverity.getValue(), and grouping
        // converts the int back with IssueSeverity.valueOf.
        registerColumnDescriptor(new ColumnDescriptor("severity", "i.a_severity", IssueSeverity.class));
        registerColumnDescriptor(new ColumnDescriptor("system", "i.a_system", String.class));
        registerColumnDescriptor(new ColumnDescriptor("entity", "i.a_entity", String.class));
        registerColumnDescriptor(new ColumnDescriptor("score", "i.a_score", Integer.class));
        registerColumnDescriptor(new ColumnDescriptor("records", "i.a_num_records", Integer.class));
        registerColumnDescriptor(new ColumnDescriptor("label", "i.a_label", String.class));
        registerColumnDescriptor(new ColumnDescriptor("description", "i.a_problem", String.class));
        registerColumnDescriptor(new ColumnDescriptor("lastChange", "i.a_last_change_timestamp", Date.class));
        registerColumnDescriptor(new ColumnDescriptor("creationDate", "i.a_creation_timestamp", Date.class));
        registerColumnDescriptor(new ColumnDescriptor("step_id", "i.a_step_id", Long.class));
        registerColumnDescriptor(new ColumnDescriptor("role", "a_role", String.class));

    }
    
    /**
     * Supplies the physical column objects used by the RDM-based search and row conversion.
     */
    private DbIssueTable table;

    /**
     * Every JDBC statement in this class, and the IssueRoleDao below, runs on this connection.
     */
    private final IConnection conn;
    private IssueRoleDao issueRoleDao;
    private IRdmPersistenceLayer persistenceLayer;

	public IssueDao(IConnection conn, IRdmPersistenceLayer persistenceLayer, DbIssueTable table) {
        this.conn = conn;
        // The role DAO is built on the same connection, so role rows and issue rows are written
        // through one connection.
        this.issueRoleDao = new IssueRoleDao(conn);
        this.persistenceLayer = persistenceLayer;
        this.table = table;
    }

    /**
     * Does nothing. Each method here executes its statement immediately.
     */
    public void flush() throws SQLException {

    }

    /**
     * Loads the full row including the data blob (load=true). Returns null when no row has the id,
     * and closes both result set and statement in nested finally blocks.
     */
    public DbIssueBean getIssueById(long id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select " + ISSUE_FIELDS + " from " + TABLE_NAME + " i where i.a_id = ?");
        try {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next()) {
                    return makeIssue(rs, true);
                }
                return null;
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }

    /**
     * Expects the four MDA_ISSUE_FIELDS columns in their declared order.
     */
    public DbMdaIssueBean makeMdaIssue(ResultSet rs) throws SQLException {
        DbMdaIssueBean ib = new DbMdaIssueBean();
        ib.setId(rs.getLong(1));
        ib.setEntity(rs.getString(2));
        ib.setInstanceId(rs.getString(3));
        ib.setStepId(rs.getLong(4));
        return ib;
    }

    /**
     * Maps the current row by position, so the query must have selected ISSUE_FIELDS or
     * ISSUE_FIELDS_NO_DATA. Custom attributes (column 20) are always parsed. The data blob (column
     * 21) is parsed only when load is true, which must match the field list the caller selected.
     * Stream IOExceptions are rethrown unchecked.
     */
    public DbIssueBean makeIssue(ResultSet rs, boolean load) throws SQLException {
        DbIssueBean ib = new DbIssueBean(load, true);
        ib.setId(rs.getLong(1));
        ib.setVersion(rs.getInt(2));
        ib.setMasterStatus(IssueMasterStatus.forNumericValue(rs.getInt(3)));
        ib.setStatus(rs.getLong(4));
        ib.setStepId(rs.getLong(5));
        ib.setTypeId(rs.getString(6));
        ib.setSeverity(rs.getInt(7));
        ib.setLabel(rs.getString(8));
        ib.setProblem(rs.getString(9));
        ib.setAuthorName(rs.getString(10));
        ib.setAssigneeName(rs.getString(11));
        ib.setLastEditorName(rs.getString(12));
        ib.setSystem(rs.getString(13));
        ib.setEntity(rs.getString(14));
        ib.setInstanceId(rs.getString(15));
        ib.setCreationTimestamp(rs.getTimestamp(16));
        ib.setLastChangeTimestamp(rs.getTimestamp(17));
        ib.setScore(rs.getDouble(18));
        ib.setNumRecords(rs.getInt(19));
        try {
            ib.loadCustomAttrs(rs.getBinaryStream(20));
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to load custom attr stream: " + e.toString(), e);
        }
        // The loaded flag is set before the optional blob read, so it reflects the caller's
        // request even if the read that follows throws.
        ib.setLoaded(load);
        if (load) {
            try {
                ib.loadData(rs.getBinaryStream(21));
            } catch (IOException e) {
                throw new WrappingRuntimeException("Failed to load blob stream: " + e.toString(), e);
            }
        }
        return ib;
    }

    /**
     * Visits every issue with no role filter, in ascending order of the sort column. ISSUE_FIELDS
     * is selected, but makeIssue is called with load=false, so the data column is fetched but not
     * parsed. The visitor's return value is ignored.
     */
    public void findIssues(IIssueBeanVisitor<DbIssueBean> visitor, String sortColumn) throws SQLException {
        StringBuilder sb = new StringBuilder("select " + ISSUE_FIELDS + " from " + TABLE_NAME + " i where 1 = 1");
        appendOrderByPhrase(sortColumn, false, sb);
        PreparedStatement ps = conn.prepareStatement(sb.toString());
        try {
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    visitor.visit(makeIssue(rs, false));
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }
    
    /**
     * The query is executed here, not when the result set is used. The one-element array gives
     * select a place to write the total count, and lets the anonymous result read it later from an
     * effectively final variable.
     */
    public IIssuePagedResultSet<DbIssueBean> findMdaFilterIssues(final ItIssuesFilterDefinition filter, int offset, int count, final boolean load) {
    	IRdmStatements.IRdmSqlSelectBuilder sqlBuilder = persistenceLayer.createSqlSelectBuilder();
    	sqlBuilder.append("select * from " + TABLE_NAME);
    	// Every physical column is registered with the builder so that the returned rows can be
    	// read by column object in convertRows.
    	for (IRdmTableNaturalColumn col : table.getPhysicalTable().getColumns()) {
    		sqlBuilder.registerColumn(col);
    	}
    	IRdmSelect select = persistenceLayer.createSelect(sqlBuilder);
    	// The paging window (offset, count) is fixed when the filter is created. The issue filter
    	// definition then adds its own conditions to it.
    	RdmFilterDefinition rdmFilter = select.createFilter(offset, count);
    	filter.initRdmFilter(rdmFilter, table);
    	final long[] outCount = new long[1];
    	final List<IRdmRow> rows = select.select(outCount, new RdmNullMonitoring());
		return new IIssuePagedResultSet<DbIssueBean>() {
			
			@Override
			public Iterable<DbIssueBean> getRecords() {
				// Each call converts the stored rows again and returns a new list of beans.
				return convertRows(load, rows);
			}

			@Override
			public int totalCount() {
				return (int) outCount[0];
			}
		};
    }

	/**
	 * Reads each row by the physical column resolved through IssueColumn, not by position. Custom
	 * attributes and the data blob are not read on this path, although the bean is still created
	 * with the caller's load flag.
	 */
	private List<DbIssueBean> convertRows(boolean load, List<IRdmRow> rows) {
		List<DbIssueBean> issues = new ArrayList<DbIssueBean>();
    	for (IRdmRow row : rows) {
    		DbIssueBean bean = new DbIssueBean(load, true);
            
    		bean.setId(row.getLong(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_ID.getColumn())));
    		bean.setVersion(row.getInteger(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_VERSION.getColumn())));
    		bean.setMasterStatus(IssueMasterStatus.forNumericValue(row.getInteger(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_MASTER_STATUS.getColumn()))));
    		bean.setStatus(row.getInteger(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_STATUS.getColumn())));
    		bean.setStepId(row.getInteger(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_STEP_ID.getColumn())));
    		bean.setTypeId(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_TYPE_ID.getColumn())));
    		bean.setSeverity(row.getInteger(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_SEVERITY.getColumn())));
    		bean.setAuthorName(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_AUTHOR_NAME.getColumn())));
    		bean.setAssigneeName(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_ASSIGNEE.getColumn())));
    		bean.setLastEditorName(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_LAST_EDITOR.getColumn())));
    		bean.setSystem(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_SYSTEM.getColumn())));
    		bean.setEntity(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_ENTITY.getColumn())));
    		bean.setInstanceId(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_INSTANCE_ID.getColumn())));
    		bean.setLabel(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_LABEL.getColumn())));
    		bean.setProblem(row.getString(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_SUMMARY.getColumn())));
    		bean.setCreationTimestamp(row.getDatetime(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_CREATION.getColumn())));
    		bean.setLastChangeTimestamp(row.getDatetime(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_CHANGE.getColumn())));
    		bean.setScore(row.getDouble(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_SCORE.getColumn())));
    		// The record count comes back as a double and is truncated, so 12.0 becomes 12.
    		bean.setNumRecords(row.getDouble(table.getPhysicalTable().getColumn(IssueColumn.ISSUE_NUM_RECORDS.getColumn())).intValue());
    		
    		issues.add(bean);
    	}
		return issues;
	}

    /**
     * Role-filtered, paged search. searchParams must not be null because getIdentity is called on
     * it before any null check. Paging is done on the client by stepping through the result set.
     * Returns -1 when the offset runs past the end, or when the rows run out before any visit
     * returned true; otherwise returns the number of accepted beans. Example: offset 10 on 5 rows
     * gives -1; 3 rows left with count 5, all accepted, gives 3.
     */
    public long findIssues(IIssueSearchParameters searchParams, int offset, int count,
            IIssueBeanVisitor<DbIssueBean> visitor, boolean load, String sortColumn, boolean descending) throws SQLException {
        List<Object[]> roleConstraints = getValidRoles(getIssueRoles(), searchParams.getIdentity());
        List<Object[]> searches = createSearchConstraints(searchParams);
        StringBuilder sb = new StringBuilder();
        String fields;
        if (load) {
            fields = ISSUE_FIELDS;
        } else {
            fields = ISSUE_FIELDS_NO_DATA;
        }
        // Counts the role placeholders so that the search parameters are bound after them.
        int shift = 0;
        // join the table with distinct issue_id from issue_role table
        sb.append("select " + fields + " from " + TABLE_NAME + " i " +
                "inner join (select distinct a_id from dqit_issue_role where ");

        // "1 = 2" is false, so the or-chain matches only through the role predicates appended
        // next. getValidRoles always adds at least one.
        sb.append(" 1 = 2 ");
        for (Object[] constraint : roleConstraints) {
            shift++;
            sb.append(" or ").append((String)constraint[0]);
        }

        // "1 = 1" lets every search constraint be appended uniformly with " and ".
        sb.append(") b on i.a_id = b.a_id where 1 = 1 ");
        for (Object[] constraint : searches) {
            sb.append(" and ").append((String)constraint[0]);
        }
        appendOrderByPhrase(sortColumn, descending, sb);
        long curCount = 0;
        String query = sb.toString();
        PreparedStatement ps = conn.prepareStatement(query);
        try {
            // Binding order must follow the order of the placeholders in the SQL: role values
            // first, from index 1, then search values. Example: 2 roles and 1 search constraint
            // bind to indexes 1, 2 and 3.
            applySearchConstraints(ps,roleConstraints, 0);
            applySearchConstraints(ps, searches, shift);
            ResultSet rs = ps.executeQuery();
            try {
                int skipped = 0;
                // Skipped rows are still read but not mapped.
                while(skipped < offset) {
                    if(!rs.next()) return -1;
                    skipped += 1;
                }
                int taken = 0;
                while(taken < count) {
                    // A short final page returns what was accepted so far; 0 accepted becomes -1.
                    if(!rs.next()) return curCount == 0 ? -1 : curCount;
                    // taken counts rows consumed even when the visitor rejects them, so a page can
                    // hold fewer accepted beans than count.
                    if (visitor.visit(makeIssue(rs, load))) ++curCount;
                    taken++;
                }
                // page is full, the rest of the result is not needed
                cancelStatement(rs.getStatement());
                return curCount;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * A null statement is ignored. Drivers that cannot cancel are silently tolerated, and other
     * cancel failures are only printed to stderr, so the caller still gets its result.
     */
    private void cancelStatement(Statement statement) {
        if (statement == null) return;
        try {
            statement.cancel();
        } catch (SQLFeatureNotSupportedException ignore) {
            // the driver does not support cancelling
        } catch (SQLException e) {
            System.err.println("Failed to cancel statement: " + e.getMessage());
        }
    }

    /**
     * Visits every issue in ascending a_id order. With a null sort column, appendOrderByPhrase
     * ignores the descending flag passed here. The visitor result is ignored.
     */
    public void findMdaIssues(IIssueBeanVisitor<DbMdaIssueBean> v) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(MDA_ISSUE_FIELDS).append(" from ").append(TABLE_NAME).append(" i");
        appendOrderByPhrase(null, true, sb);
        String query = sb.toString();
        PreparedStatement ps = conn.prepareStatement(query);
        try {
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    v.visit(makeMdaIssue(rs));
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }

    /**
     * Returns 0 without a query for a null or empty collection. The ids are written as decimal
     * literals into an IN list rather than bound, and a null element would throw at toString.
     * Beans are visited in the caller's id order, not database order. Duplicates are visited again
     * with the same bean. Example: ids [7,3,7] with both rows present, all accepted, returns 3.
     */
    public int findIssuesForIds(Collection<Long> ids, IIssueBeanVisitor<DbIssueBean> visitor, boolean load) throws SQLException {
        if (ids == null || ids.size() == 0) return 0;
        final String fields;
        if (load) {
            fields = ISSUE_FIELDS;
        } else {
            fields = ISSUE_FIELDS_NO_DATA;
        }
        StringBuilder idsBuilder = new StringBuilder();
        for (Long id : ids) {
            if (idsBuilder.length() > 0) idsBuilder.append(",");
            idsBuilder.append(id.toString());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(fields).append(" from ").append(TABLE_NAME)
                .append(" i where i.a_id in (").append(idsBuilder.toString()).append(")");
        // Results are keyed by id so the visiting loop below can follow the input order.
        Map<Long, DbIssueBean> loadedData = new HashMap<Long, DbIssueBean>();
        PreparedStatement ps = conn.prepareStatement(sb.toString());
        try {
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    DbIssueBean issue = makeIssue(rs, load);
                    loadedData.put(issue.getId(), issue);
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
        int cnt = 0;
        for (Long issueId : ids) {
            DbIssueBean bean = loadedData.get(issueId);
            if (bean != null) {
                if (visitor.visit(bean)) {
                    ++cnt;
                }
            } else {
                // Ids with no row are reported on stdout and skipped; they are not counted.
                System.out.println("Failed to load index issue from DB: id=" + issueId + ". Index rebuild recommended.");
            }
        }
        return cnt;
    }

    /**
     * A null sort column always gives ascending i.a_id. Otherwise the mapped column is followed by
     * i.a_id as an ascending tie-breaker, unless the sort already is "id". This keeps row order
     * stable for offset paging. Example: ("score", true) appends " order by i.a_score desc,
     * i.a_id".
     */
    private void appendOrderByPhrase(String sortColumn, boolean descending, StringBuilder sb) {
        sb.append(" order by ");
        if (sortColumn == null) {
            sb.append("i.a_id");
        } else {
            sb.append(getPhysicalSortColumn(sortColumn));
            if (descending) {
                sb.append(" desc");
            }
            if (!"id".equals(sortColumn)) {
                sb.append(", i.a_id");
            }
        }
    }

    /**
     * Only the mapped column expression reaches the SQL, never the caller's string. Unknown names
     * throw IllegalStateException.
     */
    private String getPhysicalSortColumn(String sortColumn) {
        ColumnDescriptor cd = constraintMap.get(sortColumn);
        if (cd == null) {
            throw new IllegalStateException("Invalid sort field '" + sortColumn + "'");
        }
        return cd.dbName;
    }

    /**
     * Counts issues per combination of the group columns, with search constraints joined by "and".
     * There is no role join here, and searchParams may be null. A group name missing from
     * constraintMap fails with NullPointerException on dbName. Example: groups [severity,
     * assignee] give "select i.a_severity,i.a_assignee_name, count(*) ... group by i.a_severity,
     * i.a_assignee_name". An empty list gives a single total row.
     */
    public void visitGroupedIssues(IGroupBeanVisitor visitor, List<String> groups, IIssueSearchParameters searchParams) throws SQLException {
        List<Object[]> searches = createSearchConstraints(searchParams);
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        for (String group : groups) {
            sb.append(constraintMap.get(group).dbName);
            sb.append(",");
        }
        sb.append(" count(*)");
        sb.append(" from " + TABLE_NAME + " i");
        // The where clause is added only when there are constraints, because this query has no "1
        // = 1" placeholder to start from.
        if (searches.size() > 0) {
            sb.append(" where");
            int count = 0;
            for (Object[] constraint : searches) {
                if (count++ > 0) {
                    sb.append(" and");
                }
                sb.append(" ").append((String) constraint[0]);
            }
        }
        if (groups.size() > 0) {
            sb.append(" group by");
            int count = 0;
            for (String group : groups) {
                if (count++ > 0) {
                    sb.append(", ");
                }
                sb.append(" ").append(constraintMap.get(group).dbName);
            }
        }
        PreparedStatement ps = conn.prepareStatement(sb.toString());
        try {
            // Shift 0: the search values start at parameter 1, since this query has no role
            // placeholders.
            applySearchConstraints(ps, searches, 0);
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    visitor.visit(createGroupBean(groups, rs));
                }
            }
            finally {
                SqlUtils.safeResultSetClose(rs);
            }
        }
        finally {
            SqlUtils.safeStatementClose(ps);
        }
    }

    /**
     * Column n of the row holds group n, in list order, and the count sits at column
     * groups.size()+1. Example: two groups put the count at column 3. wasNull turns SQL NULL into
     * a null entry instead of 0 or an empty value. Any type not handled below throws.
     */
    private GroupBean createGroupBean(List<String> groups, ResultSet rs) throws SQLException {
        Object[] values = new Object[groups.size()];
        int index = 1;
        for (String group : groups) {
            ColumnDescriptor cd = constraintMap.get(group);
            if (cd.dataClass == Integer.class) {
                int value = rs.getInt(index);
                values[index - 1] = rs.wasNull() ? null : value;
            } else if (cd.dataClass == Long.class) {
                long value = rs.getLong(index);
                values[index - 1] = rs.wasNull() ? null : value;
            } else if (cd.dataClass == String.class) {
                String value = rs.getString(index);
                values[index - 1] = rs.wasNull() ? null : value;
            } else if (cd.dataClass == Date.class) {
                Timestamp value = rs.getTimestamp(index);
                values[index - 1] = rs.wasNull() ? null : value;
            } else if (cd.dataClass == IssueSeverity.class) {
                int value = rs.getInt(index);
                values[index - 1] = rs.wasNull() ? null : IssueSeverity.valueOf(value);
            } else {
                throw new IllegalStateException("Unknown class type: " + cd.dataClass.getName());
            }
            index++;
        }
        long groupCount = rs.getLong(index);
        return new GroupBean(groupCount, values);
    }

    /**
     * JDBC indexes start at 1, so the shift is raised once and element i binds to index i+shift.
     * Example: shift 2 puts the first value at index 3. Each value must be non-null and of one of
     * the handled types.
     */
    private void applySearchConstraints(PreparedStatement ps, List<Object[]> searches, int shift)
            throws SQLException {
        shift ++;
        for (int i = 0; i < searches.size(); i++) {
            Object req = searches.get(i)[1];
            AssertUtil.assertNotNull(req, "null value for a bound parameter!");
            if (req instanceof Integer) {
                ps.setInt(i + shift, (Integer)req);
            } else if (req instanceof Long) {
                ps.setLong(i + shift, (Long)req);
            } else if (req instanceof String) {
                ps.setString(i + shift, (String)req);
            } else if (req instanceof IssueSeverity) {
                ps.setInt(i + shift, ((IssueSeverity)req).getValue());
            } else if (req instanceof Date) {
                // java.util.Date values are bound as Timestamps, so the time of day is kept.
                ps.setTimestamp(i + shift, new Timestamp(((Date)req).getTime()));
            } else {
                throw new IllegalStateException("Unsupported DB type " + req.getClass().getName());
            }
        }
    }

    /**
     * Turns each search entry into SQL fragments with values. The list's order is later used both
     * for the SQL text and for binding, so the two always line up. Unknown keys throw, null values
     * add no constraint, Integer[] gives a range, and Collection values are rejected. Any other
     * value gives an equality test.
     */
    private List<Object[]> createSearchConstraints(IIssueSearchParameters searchParams) {
        List<Object[]> searches = new ArrayList<Object[]>();
        if (searchParams != null) {
            Set<Map.Entry<String, Object>> set = searchParams.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                ColumnDescriptor cd = constraintMap.get(entry.getKey());
                if (cd == null) {
                    throw new IllegalStateException("Invalid search field - search definition not found for field '" + entry.getKey() + "'");
                }
                Object value = entry.getValue();
                if (value != null) {
                    if (value instanceof Integer[]) {
                        processIntegerRange(searches, cd, (Integer[])value);
                    } else if (value instanceof Collection) {
                        throw new IllegalStateException("Searching by set of values in system attributes is not supported");
                    } else {
                        searches.add(new Object[] {cd.dbName + " = ?", value});
                    }
                }
            }
        }
        return searches;
    }

    /**
     * Takes a two-element {min, max} array; a null bound is left out. Example: {10, null} on
     * "score" adds only "i.a_score >= ?" bound to 10. {null, null} adds nothing. Any other length
     * throws.
     */
    private void processIntegerRange(List<Object[]> searches, ColumnDescriptor cd, Integer[] limits) {
        if (limits == null) return;
        if (limits.length != 2) {
            throw new IllegalStateException("Invalid limit specification for " + cd.modelName);
        }
        if (limits[0] != null) {
            searches.add(new Object[] {cd.dbName + " >= ?", limits[0]});
        }
        if (limits[1] != null) {
            searches.add(new Object[] {cd.dbName + " <= ?", limits[1]});
        }
    }

    /**
     * Role rows for the issue are written before the issue row itself.
     */
    public void insertIssue(DbIssueBean bean, DbIssue dbIssue) throws SQLException {
    	insertIssueRoles(dbIssue);
        PreparedStatement ps = conn.prepareStatement(ISSUE_INSERT);
        try {
            setUpsertParameters(ps, bean);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Role rows are updated before the issue row. The update matches by bean id, and a missing id
     * updates nothing without an error.
     */
    public void updateIssue(DbIssueBean bean, DbIssue dbIssue) throws SQLException {
    	issueRoleDao.updateIssueRole(dbIssue);
        PreparedStatement ps = conn.prepareStatement(ISSUE_UPDATE);
        try {
            setUpsertParameters(ps, bean);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Indexes 1 to 21 follow the column order shared by ISSUE_INSERT and ISSUE_UPDATE. Master
     * status and both timestamps must be non-null because their getters are called directly. The
     * blobs are serialized into memory first, so their exact lengths can be passed with the
     * streams.
     */
    private void setUpsertParameters(PreparedStatement ps, DbIssueBean bean) throws SQLException
    {
        ps.setLong(1, bean.getVersion());
        ps.setLong(2, bean.getStatus());
        ps.setInt(3,bean.getMasterStatus().getNumericValue());
        ps.setLong(4, bean.getStepId());
        ps.setString(5, bean.getTypeId());
        ps.setInt(6, bean.getSeverity());
        ps.setString(7, bean.getLabel());
        ps.setString(8, bean.getProblem());
        ps.setString(9, bean.getAuthorName());
        ps.setString(10, bean.getAssigneeName());
        ps.setString(11, bean.getLastEditorName());
        ps.setString(12, bean.getSystem());
        ps.setString(13, bean.getEntity());
        ps.setString(14, bean.getInstanceId());
        ps.setTimestamp(15, new Timestamp(bean.getCreationTimestamp().getTime()));
        ps.setTimestamp(16, new Timestamp(bean.getLastChangeTimestamp().getTime()));
        ps.setDouble(17, bean.getScore());
        ps.setInt(18, bean.getNumRecords());

        ByteArrayOutputStream attrBaos = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBaos = new ByteArrayOutputStream();
        try {
            bean.writeCustomAttrs(attrBaos);
            bean.writeData(dataBaos);
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to serialize issue data: " + e.toString(), e);
        }

        ps.setBinaryStream(19, new ByteArrayInputStream(attrBaos.toByteArray()), attrBaos.size());
        ps.setBinaryStream(20, new ByteArrayInputStream(dataBaos.toByteArray()), dataBaos.size());
        ps.setLong(21, bean.getId());
    }

    /**
     * Parameters 1 to 16 follow HISTORY_FIELDS. The action timestamp and master status must be
     * non-null. The blobs are built in memory the same way as in setUpsertParameters.
     */
    public void insertHistoryItem(DbIssueHistoryItemBean bean) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(HISTORY_INSERT);
        try {
            ps.setLong(1, bean.getIssueId());
            ps.setLong(2, bean.getVersion());
            ps.setInt(3, bean.getMasterStatus().getNumericValue());
            ps.setLong(4, bean.getStatus());
            ps.setLong(5, bean.getStepId());
            ps.setInt(6, bean.getSeverity());
            ps.setString(7, bean.getUserName());
            ps.setString(8, bean.getLabel());
            ps.setString(9, bean.getProblem());
            ps.setString(10, bean.getAction());
            ps.setTimestamp(11, new Timestamp(bean.getActionTimestamp().getTime()));
            ps.setDouble(12, bean.getScore());
            ps.setInt(13, bean.getNumRecords());
            ps.setString(14, bean.getComment());


            ByteArrayOutputStream attrBaos = new ByteArrayOutputStream();
            ByteArrayOutputStream dataBaos = new ByteArrayOutputStream();
            try {
                bean.writeCustomAttrs(attrBaos);
                bean.writeData(dataBaos);
            } catch (IOException e) {
                throw new WrappingRuntimeException("Failed to serialize issue data: " + e.toString(), e);
            }


            ps.setBinaryStream(15, new ByteArrayInputStream(attrBaos.toByteArray()), attrBaos.size());
            ps.setBinaryStream(16, new ByteArrayInputStream(dataBaos.toByteArray()), dataBaos.size());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * The attachment id comes from the bean. Only metadata (id, issue, name, size) is stored in
     * this table.
     */
    public void insertAttachmentItem(DbIssueAttachmentBean bean) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ATTACHMENT_INSERT);
        try {
            ps.setLong(1, bean.getId());
            ps.setLong(2, bean.getIssueId());
            ps.setString(3, bean.getName());
            ps.setLong(4, bean.getSize());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Only the size can change. The row is matched by attachment id.
     */
    public void updateAttachmentItem(DbIssueAttachmentBean bean) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ATTACHMENT_UPDATE);
        try {
            ps.setLong(1, bean.getSize());
            ps.setLong(2, bean.getId());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public void deleteAttachmentItem(DbIssueAttachmentBean bean) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ATTACHMENT_DELETE);
        try {
            ps.setLong(1, bean.getId());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Returns the history row for the given issue id and version, or null when none exists. Only
     * the first matching row is mapped.
     */
    public DbIssueHistoryItemBean getHistoryItem(long id, long version) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select " + HISTORY_FIELDS + " from dqit_issue_history where a_issue_id = ? and a_version = ?");
        try {
            ps.setLong(1, id);
            ps.setLong(2, version);
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next()) {
                    return makeHistoryItem(rs);
                }
                return null;
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }

    private DbIssueAttachmentBean makeAttachmentItem(ResultSet rs) throws SQLException {
        DbIssueAttachmentBean bean = new DbIssueAttachmentBean();
        bean.setId(rs.getLong(1));
        bean.setIssueId(rs.getLong(2));
        bean.setName(rs.getString(3));
        bean.setSize(rs.getLong(4));
        return bean;
    }

    /**
     * Positions follow HISTORY_FIELDS. Both blob columns are always parsed, and stream failures
     * are rethrown unchecked.
     */
    private DbIssueHistoryItemBean makeHistoryItem(ResultSet rs) throws SQLException {
        DbIssueHistoryItemBean bean = new DbIssueHistoryItemBean();
        bean.setIssueId(rs.getLong(1));
        bean.setVersion(rs.getLong(2));
        bean.setMasterStatus(IssueMasterStatus.forNumericValue(rs.getInt(3)));
        bean.setStatus(rs.getLong(4));
        bean.setStepId(rs.getLong(5));
        bean.setSeverity(rs.getInt(6));
        bean.setUserName(rs.getString(7));
        bean.setLabel(rs.getString(8));
        bean.setProblem(rs.getString(9));
        bean.setAction(rs.getString(10));
        bean.setActionTimestamp(rs.getTimestamp(11));
        bean.setScore(rs.getDouble(12));
        bean.setNumRecords(rs.getInt(13));
        bean.setComment(rs.getString(14));
        try {
            bean.loadCustomAttrs(rs.getBinaryStream(15));
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to deserialize issue data: " + e.toString(), e);
        }
        try {
            bean.loadData(rs.getBinaryStream(16));
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to deserialize issue data: " + e.toString(), e);
        }

        return bean;
    }

    /**
     * Returns the issue's attachments in a_id order, or an empty list when there are none.
     */
    public List<DbIssueAttachmentBean> getIssueAttachments(long id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select " + ATTACHMENT_FIELDS + " from dqit_issue_attach where a_issue_id = ? order by a_id");
        try {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            try {
                List<DbIssueAttachmentBean> ret = new ArrayList<DbIssueAttachmentBean>();
                while (rs.next()) {
                    ret.add(makeAttachmentItem(rs));
                }
                return ret;
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }

    /**
     * Returns the full history of one issue, oldest version first.
     */
    public List<DbIssueHistoryItemBean> getAllHistoryItems(long id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select " + HISTORY_FIELDS + " from dqit_issue_history where a_issue_id = ? order by a_version");
        try {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            try {
                List<DbIssueHistoryItemBean> ret = new ArrayList<DbIssueHistoryItemBean>();
                while (rs.next()) {
                    ret.add(makeHistoryItem(rs));
                }
                return ret;
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }

    /**
     * Returns the open result set. The caller must close it and its statement, for example through
     * getStatement(). It lists issues of the type with a nonzero master status that have no
     * in-list row for the list id matching type, system, entity and instance id. Its columns are
     * ISSUE_FIELDS, so makeIssue(rs, true) can map each row.
     */
    public ResultSet getUnmatchedInListIssues(long id, String typeId) throws SQLException {
        PreparedStatement st = conn.prepareStatement("select "+ISSUE_FIELDS+" from "+TABLE_NAME+" i " +
                "where i.a_type_id = ? and i.a_master_status <> 0 and not exists " +
                "(select 1 from dqit_issue_inlist l where "+
                " l.a_list_id = ? and " +
                "l.a_type_id = i.a_type_id "+
                " and l.a_system = i.a_system and l.a_entity = i.a_entity"+
                " and l.a_instance_id = i.a_instance_id )");
        st.setString(1, typeId);
        st.setLong(2, id);
        return st.executeQuery();
    }

    /**
     * Adds one in-list entry. The index is what getMatchedInListIssues sorts by.
     */
    public void addInListItem(long id, String system, String entity, String instanceId, String typeId, int index) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("insert into dqit_issue_inlist " +
                " (a_list_id, a_type_id, a_system, a_entity, a_instance_id, a_order_index) values " +
                " (?, ?, ?, ?, ?, ?)");
        try {
            ps.setLong(1, id);
            ps.setString(2, typeId);
            ps.setString(3, system);
            ps.setString(4, entity);
            ps.setString(5, instanceId);
            ps.setInt(6, index);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Removes every entry of the list in one statement.
     */
    public void deleteInList(long id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("delete from dqit_issue_inlist where a_list_id = ?");
        try {
            ps.setLong(1, id);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Also returns an open result set owned by the caller. Columns 1 to 21 are ISSUE_FIELDS and
     * column 22 is the list's order index. Only issues matching an entry on all four keys appear.
     */
    public ResultSet getMatchedInListIssues(long id) throws SQLException {
        PreparedStatement st = conn.prepareStatement("select " + ISSUE_FIELDS + ", l.a_order_index  from " + TABLE_NAME + " i , dqit_issue_inlist l" +
                " where l.a_list_id = ? and l.a_type_id = i.a_type_id" +
                "  and l.a_system = i.a_system and l.a_entity = i.a_entity" +
                " and l.a_instance_id = i.a_instance_id " +
                " order by l.a_order_index");
        st.setLong(1, id);
        return st.executeQuery();
    }
    
    /**
     * Uses the same role join and search constraints as the paged findIssues, without ordering, so
     * the two agree on which rows count. searchParams must be non-null. count(*) always returns
     * one row, so the unchecked next() is followed by a valid read.
     */
    public int countIssues(IIssueSearchParameters searchParams) throws SQLException {
        List<Object[]> searches = createSearchConstraints(searchParams);
        List<Object[]> roleConstraints = getValidRoles(getIssueRoles(), searchParams.getIdentity());
        int shift = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from " + TABLE_NAME + " i " +
                "inner join (select distinct a_id from dqit_issue_role where ");

        sb.append(" 1 = 2 ");
        for (Object[] constraint : roleConstraints) {
            shift++;
            sb.append(" or ").append((String)constraint[0]);
        }
        sb.append(") b on i.a_id = b.a_id where 1 = 1 ");
        for (Object[] constraint : searches) {
            sb.append(" and ").append((String)constraint[0]);
        }
        PreparedStatement ps = conn.prepareStatement(sb.toString());
        try {
            applySearchConstraints(ps,roleConstraints, 0);
            applySearchConstraints(ps, searches, shift);
            ResultSet rs = ps.executeQuery();
            try {
            	rs.next();
            	return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * New name at index 1 and old name at index 2 match the "set x=? where x=?" shape of every
     * USER_REPLACE query.
     */
    private void executeUserReplaceQuery(String query, String oldUserName, String newUserName)
            throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement(query);
        try {
            ps.setString(1, newUserName);
            ps.setString(2, oldUserName);
            ps.executeUpdate();
        } finally {
            SqlUtils.safeStatementClose(ps);
        }
    }

    /**
     * Renames the user in the three issue name columns and in the history user column, one
     * statement each, in this order.
     */
    public void replaceUser(String oldUserName, String newUserName)
            throws SQLException
    {
        executeUserReplaceQuery(USER_REPLACE_ISSUE_ASSIGNEE, oldUserName, newUserName);
        executeUserReplaceQuery(USER_REPLACE_ISSUE_AUTHOR, oldUserName, newUserName);
        executeUserReplaceQuery(USER_REPLACE_ISSUE_LEDITOR, oldUserName, newUserName);
        executeUserReplaceQuery(USER_REPLACE_HISTORY, oldUserName, newUserName);
    }

    /**
     * Role rows are deleted first, then the issue row. Only these two are removed here.
     */
    public void deleteIssue(long issueId)
            throws SQLException
    {
    	issueRoleDao.deleteIssue(issueId);
        PreparedStatement ps = conn.prepareStatement(DELETE_ISSUE);
        try {
            ps.setLong(1, issueId);
            ps.executeUpdate();
        } finally {
            SqlUtils.safeStatementClose(ps);
        }
    }

    // **********************************************************************************************************
    // *********************************** WORKFLOW ALIGNMENT DAO METHODS ***************************************
    // **********************************************************************************************************

    private static void registerColumnDescriptor(final ColumnDescriptor desc) {
        // Keyed by model name; registering the same name again would replace the earlier
        // descriptor.
        constraintMap.put(desc.modelName, desc);
    }

    /**
     * Created only in this class because the constructor is private. The outer class reads the
     * private fields directly.
     */
    public static class ColumnDescriptor {

        private String modelName;

        private String dbName;

        private Class<?> dataClass;

        private ColumnDescriptor(String modelName, String dbName, Class<?> dataClass) {
            this.modelName = modelName;
            this.dbName = dbName;
            this.dataClass = dataClass;
        }

    }
    
    /**
     * Change workflow step and status id on all issues with matching issue type and step
     * 
     * @param invalidStepId step id to replace
     * @param issueType issue type id
     * @param newStepId new step id
     * @param newStatusId new status id
     * @throws SQLException 
     * @return number of updated issues
     */
    public int changeIssueWfStepAndState(long invalidStepId, String issueType, long newStepId, long newStatusId) throws SQLException {
    	// Parameters 1 and 2 are the new values; 3 and 4 select the rows. The return value is the
    	// driver's count of updated rows.
    	StringBuilder sb = new StringBuilder("update " + TABLE_NAME + " set A_STEP_ID=?, A_STATUS=? where A_STEP_ID=? AND A_TYPE_ID=?");
    	
        PreparedStatement st = null;
        try {
			st = conn.prepareStatement(sb.toString());
			st.setLong(1, newStepId);
			st.setLong(2, newStatusId);
			st.setLong(3, invalidStepId);
			st.setString(4, issueType);
		    return st.executeUpdate();
		} finally {
			SqlUtils.safeStatementClose(st);
		}
    }
    
    /**
     * For given step in approval workflow, fix inconsistent status of all issues in that step.
     * 
     * @param step The workflow step.
     * @return Number of updated issues
     * @throws SQLException
     */
    public int fixInconsistentWfStatusByStep(IWfStep step) throws SQLException {
    	// The step's own status id is bound twice: as the new value and as the "<>" filter. Rows
    	// already holding that status are left alone and not counted. Example: step 5 with status
    	// 12 changes a row (step 5, status 7) to 12.
    	StringBuilder sb = new StringBuilder();
        sb.append("update " + TABLE_NAME + " set A_STATUS=? where A_STEP_ID=? AND A_STATUS<>?");
        
        PreparedStatement ps = null;
        try {
        	Long lStatus = Long.valueOf(step.getStatus().getId());
        	Long lStep = Long.valueOf(step.getId());
        	
        	ps = conn.prepareStatement(sb.toString());
        	
        	ps.setLong(1, lStatus);
        	ps.setLong(2, lStep);
        	ps.setLong(3, lStatus);
        	
        	return ps.executeUpdate();
		} finally {
			SqlUtils.safeStatementClose(ps);
		}
        
    }
    
    /**
     * For given step in approval workflow, fix all issues inconsistent master status. Will change the status of all issues with given type ID.
     * 
     * @param typeId The issue type ID for which the issues to fix belong to.
     * @param firstStep The approval workflow first step.
     * @param lastStep The approval workflow final step.
     * @return Number of updated issues
     * @throws SQLException
     */
    public int fixInconsistentWfMasterStatusByStep(String typeId, IWfStep firstStep, IWfStep lastStep) throws SQLException {
    	// The same SQL runs twice. Issues of the type in the first step that are CLOSED go back to
    	// INITIAL, and issues in the last step that are INITIAL become CLOSED. The two update
    	// counts are summed.
    	StringBuilder sb = new StringBuilder("update " + TABLE_NAME + " set A_MASTER_STATUS=?");
    	sb.append(" where A_STEP_ID=? AND A_MASTER_STATUS=? AND A_TYPE_ID=?");
    	
    	String qry = sb.toString();
        
        PreparedStatement ps = null;
        
        int changes = 0;
        
        try {
        	Long firstStepId = Long.valueOf(firstStep.getId());
        	
        	ps = conn.prepareStatement(qry);
        	
        	ps.setLong(1, Long.valueOf(IssueMasterStatus.INITIAL.getNumericValue()));
        	ps.setLong(2, firstStepId);
        	ps.setLong(3, Long.valueOf(IssueMasterStatus.CLOSED.getNumericValue()));
        	ps.setString(4, typeId);
        	
        	changes += ps.executeUpdate();
        	// The first statement is closed before the variable is reused; the finally block
        	// closes only the second one.
        	SqlUtils.safeStatementClose(ps);
        	
        	Long lastStepId = Long.valueOf(lastStep.getId());
        	
        	ps = conn.prepareStatement(qry);
        	
        	ps.setLong(1, Long.valueOf(IssueMasterStatus.CLOSED.getNumericValue()));
        	ps.setLong(2, lastStepId);
        	ps.setLong(3, Long.valueOf(IssueMasterStatus.INITIAL.getNumericValue()));	
        	ps.setString(4, typeId);
        	
        	changes += ps.executeUpdate();
        	
        	return changes;
		} finally {
			SqlUtils.safeStatementClose(ps);
		}
        
    }


	/**
	 * Remove all issues of given type from database.
	 * 
	 * @param type The issue type to search by.
	 * @return Number of deleted issues.
	 */
	public int deleteIssuesByType(String type) throws SQLException {
		// Deletes issue rows of the given type and returns how many were deleted.
		String qry = "delete from " + TABLE_NAME + " where a_type_id = ?";
		
		PreparedStatement ps = null;
	        
	    try {
	    	ps = conn.prepareStatement(qry);
	    	ps.setString(1, type);
		    return ps.executeUpdate();
		} finally {
			SqlUtils.safeStatementClose(ps);
		}
	    
	}


	/**
	 * Removes all issues of the given type in the state.
	 * @param wfStatus workflow status id
	 * @param issueType issue type id
	 * @return Number of deleted issues.
	 * @throws SQLException
	 */
	public int deleteIssuesInWfState(long wfStatus, String issueType) throws SQLException {
		// Deletes issues of the type whose a_status equals the given status id, and returns the
		// deleted count.
		StringBuilder sb = new StringBuilder("delete from " + TABLE_NAME + " where A_STATUS=? AND A_TYPE_ID=?");
		
		PreparedStatement st=null;
		try {
			st = conn.prepareStatement(sb.toString());
			st.setLong(1, wfStatus);
			st.setString(2, issueType);
		    return st.executeUpdate();
		} finally {
			SqlUtils.safeStatementClose(st);
		}
	}


    // specifies which issue roles can be associated with the user
    private List<Object[]> getValidRoles(List<String> issueRoles, IIdentity identity) {
        // The first pair is always the reserved literal "reservedAllRole", so role rows carrying
        // it match every identity. After it comes each non-null role the identity holds. Example:
        // roles [A, null, B] with only B held give two pairs, so findIssues shifts its search
        // parameters by 2.
        List<Object[]> searches = new ArrayList<Object[]>();
        ColumnDescriptor cd = constraintMap.get("role");
        searches.add(new Object[] {cd.dbName + " = ?", "reservedAllRole"});
        for(String role : issueRoles){
            if(role != null && identity.hasRole(role)){
                searches.add(new Object[] {cd.dbName + " = ?", role});
            }
        }
        return searches;
    }

	/**
	 * Delegates to the role DAO on the same connection.
	 */
	public void insertIssueRoles(DbIssue issue) throws SQLException {
        issueRoleDao.insertIssueRole(issue);
	}
	
	/**
	 * Delegates removal of all role mapping rows to the role DAO.
	 */
	public void deleteRoleIssueMapping() throws SQLException {
        issueRoleDao.deleteAllRoleIssueRecords();
	}
	
	/**
	 * Any exception, SQLException included, is rethrown unchecked, so findIssues and countIssues
	 * get a runtime exception here rather than a declared SQLException.
	 */
	public List<String> getIssueRoles(){
        try {
            return issueRoleDao.getIssueRoles();
        } catch (Exception e) {
            throw new WrappingRuntimeException(e);
        }
	}

}
