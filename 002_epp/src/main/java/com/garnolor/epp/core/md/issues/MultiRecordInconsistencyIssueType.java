/*
 * Issue type for inconsistencies across several records, configured with comparable attributes,
 * two record limits, and preview and consistency-tracking flags. Creation, export and operation
 * managers are created fresh on each call from this type, the creation manager also receiving the
 * task logger; the metadata provider is not passed on. The limits and flags are only stored and
 * returned here.
 */
package com.garnolor.epp.core.md.issues;

import com.garnolor.epp.core.md.ComparableAttributeMd;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.internal.core.md.issues.MultiRecordInconsistencyIssueExportManager;
import com.garnolor.epp.internal.core.md.issues.MultiRecordInconsistencyIssueManager;
import com.garnolor.epp.internal.core.md.issues.MultiRecordInconsistencyOperationManager;

import java.util.Collections;
import java.util.List;

public class MultiRecordInconsistencyIssueType extends IssueTypeBase {

    /**
     * The setter stores null as an empty array, so the getter never returns null.
     */
    private ComparableAttributeMd[] attributes = new ComparableAttributeMd[0];

    /**
     * Default limits of 15 and 5; stored as given, with no range check.
     */
    private int maxRecords = 15;
    private int maxVisibleRecords = 5;
    /**
     * Preview is on and custom consistency tracking is off unless configured.
     */
    private boolean showPreview = true;
    private boolean customConsistencyTracking = false;


    public ComparableAttributeMd[] getAttributes() {
        return attributes;
    }

    public void setAttributes(ComparableAttributeMd[] attributes) {
        if (attributes == null) {
            attributes = new ComparableAttributeMd[0];
        }
        this.attributes = attributes;
    }

    @Override
    public IIssueCreationManager getIssueCreator(ITaskLogger logger) {
        return new MultiRecordInconsistencyIssueManager(this, logger);
    }

    @Override
    public IIssueExportManager getIssueExportManager() {
        return new MultiRecordInconsistencyIssueExportManager(this);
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

    public boolean isShowPreview() {
        return showPreview;
    }

    public void setShowPreview(boolean showPreview) {
        this.showPreview = showPreview;
    }

    public boolean isCustomConsistencyTracking() {
        return customConsistencyTracking;
    }

    public void setCustomConsistencyTracking(boolean customConsistencyTracking) {
        this.customConsistencyTracking = customConsistencyTracking;
    }

    @Override
    public IIssueOperationManager getIssueOperationManager() {
        return new MultiRecordInconsistencyOperationManager();
    }

    @Override
    public List<String> validateServices() {
        // There are no components to self-test, so no invalid service IDs are reported.
        return Collections.emptyList();
    }
}
