/*
 * Issue type with a plain list of attributes, each carrying a control type, and a flag for whether
 * it reports messages. Creation and export go through managers built on each call from this type
 * and the metadata provider stored by init, while the operation manager is an inline one that
 * changes nothing.
 */
package com.garnolor.epp.core.md.issues;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.operations.IAttributeProvider;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.internal.core.md.issues.GeneralIssueExportManager;
import com.garnolor.epp.internal.core.md.issues.GeneralIssueManager;

import java.util.Collections;
import java.util.List;

public class GeneralIssueType extends IssueTypeBase {

    /**
     * How an attribute is presented; Attrib defaults to TEXT_LINE.
     */
    public enum ControlType {
        LABEL,
        HIDDEN,
        TEXT_LINE,
        TEXT_AREA
    }

    public static class Attrib extends AttributeMd {

        private ControlType controlType = ControlType.TEXT_LINE;

        public ControlType getControlType() {
            return controlType;
        }

        public void setControlType(ControlType type) {
            this.controlType = type;
        }
    }

    private Attrib[] attributes = new Attrib[0];

    /**
     * Only stored and returned here; false unless configured.
     */
    private boolean reportsMessages = false;

    @Override
    public IIssueCreationManager getIssueCreator(ITaskLogger logger) {
        return new GeneralIssueManager(this, mdProvider);
    }


    @Override
    public void init(IMdProvider mdProvider) {
        super.init(mdProvider);
    }

    @Override
    public IIssueExportManager getIssueExportManager() {
        return new GeneralIssueExportManager(this, mdProvider);
    }

    public Attrib[] getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Attrib[] attributes) {
        this.attributes = attributes;
    }

    @Override
    public IIssueOperationManager getIssueOperationManager() {
        // isFixed returns true for every issue, and validate and updateIssue do nothing, so every
        // issue of this type counts as fixed and an update leaves it unchanged.
        return new IIssueOperationManager() {

            @Override
            public boolean isFixed(IIssue issue) {
                return true;
            }


            @Override
            public void validate(IIssue issue, IMdProvider mdProvider) {

            }

            @Override
            public void updateIssue(IIssue issue, IAttributeProvider<String> attributeProvider) {

            }

        };
    }

    @Override
    public List<String> validateServices() {
        // There are no components to self-test, so no invalid service IDs are ever reported.
        return Collections.emptyList();
    }

    public boolean isReportsMessages() {
        return reportsMessages;
    }

    public void setReportsMessages(boolean reportsMessages) {
        this.reportsMessages = reportsMessages;
    }
}
