/*
 * Holds the attributes to compare and two record limits for this issue type. Managers for
 * creation, export and operations are built anew on each call from this type, with the task logger
 * added for creation, and without the metadata provider.
 */
package com.garnolor.epp.core.md.issues;

import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.internal.core.md.issues.MatchingChoiceIssueExportManager;
import com.garnolor.epp.internal.core.md.issues.MatchingChoiceIssueManager;
import com.garnolor.epp.internal.core.md.issues.MatchingChoiceOperationManager;

import java.util.Collections;
import java.util.List;

/**
 * Issue type representing a choice among a small number of similar records.
 */
public class MatchingChoiceIssueType extends IssueTypeBase {

    private AttributeMd[] attributes = new AttributeMd[0];
    /**
     * Default limits of 15 and 5 records; nothing here checks that the visible limit stays within
     * the total.
     */
    private int maxRecords = 15;
    private int maxVisibleRecords = 5;

    public AttributeMd[] getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributeMd[] attributes) {
        // A null array is stored as an empty one, so getAttributes never returns null.
        if (attributes == null) {
            attributes = new AttributeMd[0];
        }
        this.attributes = attributes;
    }

    @Override
    public IIssueCreationManager getIssueCreator(ITaskLogger logger) {
        return new MatchingChoiceIssueManager(this, logger);
    }

    @Override
    public IIssueExportManager getIssueExportManager() {
        return new MatchingChoiceIssueExportManager(this);
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public int getMaxVisibleRecords() {
        return maxVisibleRecords;
    }

    public void setMaxVisibleRecords(int maxVisibleRecords) {
        this.maxVisibleRecords = maxVisibleRecords;
    }


    @Override
    public IIssueOperationManager getIssueOperationManager() {
        return new MatchingChoiceOperationManager();
    }

    @Override
    public List<String> validateServices() {
        // There are no components to self-test, so no invalid service IDs are reported.
        return Collections.emptyList();
    }
}
