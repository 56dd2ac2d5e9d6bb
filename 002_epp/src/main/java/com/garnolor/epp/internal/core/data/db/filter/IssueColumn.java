/*
 * Binds each issue field constant to the database column name it stands for, so callers refer to
 * columns through the enum and read the text with getColumn. The column names do not always follow
 * the constant names: ISSUE_SUMMARY maps to a_problem.
 */
package com.garnolor.epp.internal.core.data.db.filter;

/**
 * Enum used to map main issue columns.
 */
public enum IssueColumn {

    ISSUE_ID("a_id"),
    ISSUE_VERSION("a_version"),
    ISSUE_MASTER_STATUS("a_master_status"),
    ISSUE_STATUS("a_status"),
    ISSUE_STEP_ID("a_step_id"),
    ISSUE_TYPE_ID("a_type_id"),
    ISSUE_SEVERITY("a_severity"),
    ISSUE_AUTHOR_NAME("a_author_name"),
    ISSUE_ASSIGNEE("a_assignee_name"),
    ISSUE_LAST_EDITOR("a_last_editor_name"),
    ISSUE_SYSTEM("a_system"),
    ISSUE_ENTITY("a_entity"),
    ISSUE_INSTANCE_ID("a_instance_id"),
    ISSUE_LABEL("a_label"),
    ISSUE_SUMMARY("a_problem"),
    ISSUE_CREATION("a_creation_timestamp"),
    ISSUE_CHANGE("a_last_change_timestamp"),
    ISSUE_SCORE("a_score"),
    ISSUE_NUM_RECORDS("a_num_records"),
    ISSUE_CUSTOM("a_custom_attr"),
    ISSUE_DATA("a_data");
		
	private String column;

	private IssueColumn(String column) {
		this.column = column;
	}

	public String getColumn() {
		return column;
	}		
}
