/*
 * Issue type for cleansing issues, holding source and cleansed attribute metadata, optional
 * validators and an optional proposal engine. init runs the base initialization first, which
 * stores the metadata provider and resolves the workflow, and only then passes this type to each
 * validator and to the proposal engine, so they get an initialized owner. The creation and export
 * managers are built fresh on each call from this type and the stored provider, so init must run
 * before they are requested.
 */
package com.garnolor.epp.core.md.issues;

import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.components.IProposalEngine;
import com.garnolor.epp.core.md.components.IValidator;
import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.internal.core.md.issues.CleansingIssueExportManager;
import com.garnolor.epp.internal.core.md.issues.CleansingIssueManager;
import com.garnolor.epp.internal.core.md.issues.CleansingIssueOperationManager;

import java.util.ArrayList;
import java.util.List;

public class CleansingIssueType extends IssueTypeBase {

    /**
     * Both attribute arrays start empty, and their setters turn null into an empty array, so the
     * getters never return null.
     */
    private AttributeMd[] sourceAttributes = new AttributeMd[0];
    private AttributeMd[] cleansedAttributes = new AttributeMd[0];

    /**
     * Empty by default; hasValidator reports true only when this array holds at least one entry.
     */
    private IValidator[] validators = new IValidator[0];
    private IProposalEngine proposalEngine = null;

    public AttributeMd[] getSourceAttributes() {
        return this.sourceAttributes;
    }

    public void setSourceAttributes(AttributeMd[] sourceAttributes) {
        if (sourceAttributes == null) {
            sourceAttributes = new AttributeMd[0];
        }
        this.sourceAttributes = sourceAttributes;
    }

    public AttributeMd[] getCleansedAttributes() {
        return this.cleansedAttributes;
    }

    public void setCleansedAttributes(AttributeMd[] cleansedAttributes) {
        if (cleansedAttributes == null) {
            cleansedAttributes = new AttributeMd[0];
        }
        this.cleansedAttributes = cleansedAttributes;
    }

    public IValidator[] getValidators() {
        return validators;
    }

    public void setValidators(IValidator[] validators) {
        this.validators = validators;
    }

    @Override
    public IIssueCreationManager getIssueCreator(ITaskLogger logger) {
        // Uses the mdProvider stored by init; the logger is not passed on.
        return new CleansingIssueManager(this, mdProvider);
    }

    @Override
    public void init(IMdProvider mdProvider) {
        super.init(mdProvider);
        // Validators are initialized in array order, then the proposal engine if one is set.
        for (IValidator v : validators) {
            v.init(this);
        }
        if (proposalEngine != null) {
            proposalEngine.init(this);
        }
    }

    public IProposalEngine getProposalEngine() {
        return proposalEngine;
    }

    public void setProposalEngine(IProposalEngine proposalEngine) {
        this.proposalEngine = proposalEngine;
    }

    @Override
    public IIssueExportManager getIssueExportManager() {
        return new CleansingIssueExportManager(this, mdProvider);
    }

    @Override
    public IIssueOperationManager getIssueOperationManager() {
        return new CleansingIssueOperationManager();
    }

    @Override
    public List<String> validateServices() {
        // Collects invalid service IDs, engine first, then validators in order; a null result is
        // skipped and duplicates are kept, so an engine reporting ["a"], one validator returning
        // null and another returning ["b"] give ["a", "b"].
        final List<String> out = new ArrayList<String>();
        if (proposalEngine != null) {
            final List<String> add = proposalEngine.selfTest();
            if (add != null) {
                out.addAll(add);
            }
        }
        if (validators != null) {
            List<String> add = null;
            for (IValidator validator : validators) {
                add = validator.selfTest();
                if (add != null) {
                    out.addAll(add);
                }

            }
        }
        return out;
    }


    @Override
    public Boolean hasValidator() {
        // For example, two validators give true, and the default empty array gives false.
        return new Boolean( validators.length > 0 );
    }

}
