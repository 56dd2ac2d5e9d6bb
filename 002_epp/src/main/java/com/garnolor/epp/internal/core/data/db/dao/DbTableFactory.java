/*
 * Declares the database schema as plain descriptions. getSequences returns the single sequence,
 * and getTables returns five table definitions, each built by its own private method that adds
 * columns, sets a primary key where one applies and adds indexes. Nothing here touches a database:
 * every call builds new Sequence and Table objects, and callers decide what to do with them. Table
 * names share the dqit_ prefix and column names share the a_ prefix.
 */
package com.garnolor.epp.internal.core.data.db.dao;

import com.garnolor.dqc.io.jdbc.Sequence;
import com.garnolor.dqc.io.jdbc.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbTableFactory
{
    /**
     * Private, so the class is used only through its static methods.
     */
    private DbTableFactory()
    {
    }
    
    /**
     * Wraps the one sequence in a new list on each call.
     */
    public static List<Sequence> getSequences()
    {
        List<Sequence> retList = new ArrayList<Sequence>();
        
        retList.add(getSequence());
        
        return retList;
    }
    
    /**
     * Builds fresh definitions on each call, in the order dqit_issue, dqit_issue_attach,
     * dqit_issue_history, dqit_issue_inlist, dqit_issue_role.
     */
    public static List<Table> getTables()
    {
        List<Table> retList = new ArrayList<Table>();
        
        retList.add(getIssueTable());
        retList.add(getIssueAttachTable());
        retList.add(getIssueHistoryTable());
        retList.add(getIssueInlistTable());
        retList.add(getIssueRoleTable());

        return retList;
    }
    
    private static Sequence getSequence()
    {
        return new Sequence("dqit_sequence");
    }
    
    private static Table getIssueTable()
    {
        // Keyed by a_id, with the remaining issue values as separate columns plus two byte-array
        // columns.
        Table table = new Table("dqit_issue");
        
        table.addColumn("a_id", Long.class, true);
        table.addColumn("a_version", Integer.class, true);
        table.addColumn("a_master_status", Integer.class, true);
        table.addColumn("a_status", Integer.class, true);
        table.addColumn("a_step_id", Integer.class, true);
        table.addColumn("a_type_id", String.class, 50, true, true);
        table.addColumn("a_severity", Integer.class, false);
        table.addColumn("a_author_name", String.class, true);
        table.addColumn("a_assignee_name", String.class, 255, true);
        table.addColumn("a_last_editor_name", String.class, true);
        table.addColumn("a_system", String.class, 50, true, true);
        table.addColumn("a_entity", String.class, 50, true, true);
        table.addColumn("a_instance_id", String.class, 100, true, true);
        table.addColumn("a_label", String.class, 500, true, true);
        table.addColumn("a_problem", String.class, 500, true, true);
        table.addColumn("a_creation_timestamp", Date.class, true);
        table.addColumn("a_last_change_timestamp", Date.class, true);
        table.addColumn("a_score", BigDecimal.class, false);
        table.addColumn("a_num_records", BigDecimal.class, false);
        // Byte-array columns; no index is built on them.
        table.addColumn("a_custom_attr", Byte[].class, false);
        
        table.addColumn("a_data", Byte[].class, false);
        
        
        table.setPrimaryKeyColumn("a_id");
        
        // Three indexes, each named and given its component columns; dqit_issue_status combines
        // a_status and a_assignee_name, in that order.
        table.addIndex("dqit_issue_inst", false).addComponent("a_instance_id");
        table.addIndex("dqit_issue_assignee", false).addComponent("a_assignee_name");
        table.addIndex("dqit_issue_status", false).addComponent("a_status").addComponent("a_assignee_name");
        
        return table;
    }

    private static Table getIssueAttachTable()
    {
        // Keyed by a_id, with a_issue_id indexed separately.
        Table table = new Table("dqit_issue_attach");

        table.addColumn("a_id", Long.class, true);
        table.addColumn("a_issue_id", Long.class, true);
        table.addColumn("a_name", String.class, 100, true);
        table.addColumn("a_size", Long.class, true);

        table.setPrimaryKeyColumn("a_id");

        table.addIndex("dqit_issueat_issid", false).addComponent("a_issue_id");

        return table;
    }

    private static Table getIssueHistoryTable()
    {
        // Has no a_id column; setPrimaryKeyColumn is called for both a_issue_id and a_version, and
        // no index is added.
        Table table = new Table("dqit_issue_history");
        
        table.addColumn("a_issue_id", Long.class, true);
        table.addColumn("a_version", Integer.class, true);
        table.addColumn("a_master_status", Integer.class, true);
        table.addColumn("a_status", Integer.class, true);
        table.addColumn("a_step_id", Integer.class, true);
        table.addColumn("a_severity", Integer.class, false);
        table.addColumn("a_user_name", String.class, true);
        table.addColumn("a_label", String.class, 500, true, true);
        table.addColumn("a_problem", String.class, 500, true, true);
        table.addColumn("a_action", String.class, 500, true, false);
        table.addColumn("a_action_timestamp", Date.class, true);
        table.addColumn("a_score", BigDecimal.class, false);
        table.addColumn("a_num_records", BigDecimal.class, false);
        table.addColumn("a_comment", String.class, -1, true, false);
        table.addColumn("a_custom_attr", Byte[].class, false);
        
        table.addColumn("a_data", Byte[].class, false);
        
        
        table.setPrimaryKeyColumn("a_issue_id");
        table.setPrimaryKeyColumn("a_version");
        
        return table;
    }


    private static Table getIssueInlistTable()
    {
        // No primary key is set for this table; only a_instance_id is indexed.
        Table table = new Table("dqit_issue_inlist");

        table.addColumn("a_list_id", Long.class, true);
        table.addColumn("a_type_id", String.class, 50, true, true);
        table.addColumn("a_system", String.class, 50, true, true);
        table.addColumn("a_entity", String.class, 50, true, true);
        table.addColumn("a_instance_id", String.class, 100, true, true);
        table.addColumn("a_order_index", Integer.class, true);

        table.addIndex("dqit_issue_inlist_inst", false).addComponent("a_instance_id");

        return table;
    }

    private static Table getIssueRoleTable()
    {
        // Pairs a_id with a_role; no primary key is set, and each of the two columns gets its own
        // index.
        Table table = new Table("dqit_issue_role");

        table.addColumn("a_id", Long.class, true);
        table.addColumn("a_role", String.class, 50, true, false);

        table.addIndex("dqit_issue_role_id", false).addComponent("a_id");
        table.addIndex("dqit_issue_role_role", false).addComponent("a_role");

        return table;
    }

}
