/*
 * Stores the roles of each issue as rows of (id, role) in dqit_issue_role, one row per role, over
 * a connection that is handed in and never closed here. Updating replaces an issue's roles by
 * deleting all its rows and then inserting the current set. Other methods list the distinct roles
 * in use or empty the table. Each method prepares its own statement and closes it in a finally
 * block.
 */
package com.garnolor.epp.internal.core.data.db.dao;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.epp.internal.core.data.db.DbIssue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class IssueRoleDao {
    private static final String ISSUE_ROLE_INSERT = "insert into dqit_issue_role(a_id, a_role) values (?, ?)";
    private static final String ISSUE_ROLE_DELETE = "delete from dqit_issue_role where a_id = ?";
    private static final String ISSUE_ROLE_DELETE_ALL = "DELETE FROM dqit_issue_role";
    private static final String EXISTING_ROLES = "Select distinct a_role from dqit_issue_role";
    public static final String KEY_ROLE = "role";

    private final IConnection conn;

    public IssueRoleDao(IConnection conn) {
        this.conn = conn;
    }

    /**
     * One prepared statement is reused for every role, so an issue with no roles inserts nothing.
     * The statement is closed even if an insert fails part way.
     */
    public void insertIssueRole(DbIssue issue) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ISSUE_ROLE_INSERT);
        try {
            for (String role : issue.getRoles()) {
                setUpsertParameters(ps, issue.getId(), role);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }

    private void setUpsertParameters(final PreparedStatement ps, final Long id, final String role)
            throws SQLException {
        ps.setLong(1, id);
        if (role == null) {
            ps.setNull(2, Types.VARCHAR);
        } else {
            ps.setString(2, role);
        }
    }

    /**
     * The delete must come first. Inserting alone would keep roles the issue no longer has and add
     * the remaining ones a second time.
     */
    public void updateIssueRole(DbIssue issue) throws SQLException {
        deleteIssue(issue.getId());
        insertIssueRole(issue);
    }

    public void deleteIssue(long id) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ISSUE_ROLE_DELETE);
        try {
            ps.setLong(1, id);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Returns each distinct role across all issues. An empty table gives an empty list.
     */
    public List<String> getIssueRoles() throws SQLException {
        PreparedStatement ps = conn.prepareStatement(EXISTING_ROLES);

        try {
            ResultSet rs = ps.executeQuery();
            final List<String> ret = new ArrayList<String>();
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        } finally {
            ps.close();
        }
    }
    public void deleteAllRoleIssueRecords() throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ISSUE_ROLE_DELETE_ALL);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }

    }
}
