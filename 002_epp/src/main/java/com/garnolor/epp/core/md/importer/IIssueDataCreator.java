package com.garnolor.epp.core.md.importer;

import com.garnolor.epp.core.md.IIssueType;

/**
 * Allows the user to create issue data instances.
 */
public interface IIssueDataCreator {
    /** Creates a new IssueData instance. */
    IIssueData newIssueData(IDataRow row, IIssueType type);

    /**
     * Creates new IssueData which is not linked to any specific row.
     * @param system override for issue system
     * @param entity issue entity
     * @param instanceIdPrefix prefix of instance ID. If you need multiple issues, you must give different prefixes.
     */
    IIssueData newIssueDataEx(String system, String entity, String instanceIdPrefix);
}
