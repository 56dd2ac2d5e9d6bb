/*
 * Describes the issue table for the query layer. The constructor passes the persistence layer and
 * table name to the base physical table and then registers each issue column with its type. Every
 * column name comes from the matching IssueColumn constant, so queries built from those constants
 * refer to columns registered here. Registration happens inside the constructor, so a new instance
 * needs no further calls.
 */
package com.garnolor.epp.internal.core.data.db.dao;

import com.garnolor.epp.internal.core.data.db.filter.IssueColumn;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;

/**
 * Represents a table used as an abstraction in the queries to DB.
 */
public class DbIssueTable extends RdmPhysicalTable
{
    public DbIssueTable(IRdmPersistenceLayer persistenceLayer, String name)
    {
        super(persistenceLayer, name);

        // Column registration is part of construction; calling createColumns again would call
        // registerColumn a second time with the same names.
        createColumns();
    }

    /**
     * Registers one column per IssueColumn constant, each with an RdmColumnType and null as the
     * third argument, on the table returned by getPhysicalTable.
     */
    public void createColumns(){


        getPhysicalTable().registerColumn(IssueColumn.ISSUE_SEVERITY.getColumn(), RdmColumnType.INTEGER, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_ID.getColumn(), RdmColumnType.LONG_INTEGER, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_SYSTEM.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_STEP_ID.getColumn(), RdmColumnType.INTEGER, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_TYPE_ID.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_SUMMARY.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_ASSIGNEE.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_CHANGE.getColumn(), RdmColumnType.DATETIME, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_VERSION.getColumn(), RdmColumnType.INTEGER, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_MASTER_STATUS.getColumn(), RdmColumnType.INTEGER, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_STATUS.getColumn(), RdmColumnType.INTEGER, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_AUTHOR_NAME.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_LAST_EDITOR.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_ENTITY.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_INSTANCE_ID.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_LABEL.getColumn(), RdmColumnType.STRING, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_CREATION.getColumn(), RdmColumnType.DATETIME, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_SCORE.getColumn(), RdmColumnType.FLOAT, null);
        getPhysicalTable().registerColumn(IssueColumn.ISSUE_NUM_RECORDS.getColumn(), RdmColumnType.FLOAT, null);



    }
}
