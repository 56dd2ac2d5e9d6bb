/*
 * Issue type for manually merging records, holding the attributes to show and two record limits.
 * Its creation, export and operation managers are built fresh on each call from this type alone,
 * and the creation manager also gets the task logger; none of them receives the metadata provider.
 */
package com.garnolor.epp.core.md.issues;

import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.internal.core.md.issues.ManualMergeIssueExportManager;
import com.garnolor.epp.internal.core.md.issues.ManualMergeIssueManager;
import com.garnolor.epp.internal.core.md.issues.ManualMergeOperationManager;

import java.util.Collections;
import java.util.List;

public class ManualMergeIssueType extends IssueTypeBase {

    private AttributeMd[] attributes = new AttributeMd[0];

    /**
     * Defaults of 15 and 5; the setters store any value without checking one limit against the
     * other.
     */
    private int maxRecords = 15;
    private int maxVisibleRecords = 5;


    @Override
    public IIssueCreationManager getIssueCreator(ITaskLogger logger) {
        return new ManualMergeIssueManager(this, logger);
    }

    @Override
    public IIssueExportManager getIssueExportManager() {
        return new ManualMergeIssueExportManager(this);
    }

    @Override
    public IIssueOperationManager getIssueOperationManager() {
        return new ManualMergeOperationManager();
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

    public AttributeMd[] getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributeMd[] attributes) {
        // Null becomes an empty array, so getAttributes never returns null.
        if (attributes == null) {
            attributes = new AttributeMd[0];
        }
        this.attributes = attributes;
    }

    @Override
    public List<String> validateServices() {
        // There are no components to self-test, so the list is always empty.
        return Collections.emptyList();
    }


}
