/*
 * Shared base for issue types, holding the configured id, title, entity, roles, URL attributes and
 * custom attribute references. init must run before the metadata-dependent getters are useful: it
 * stores the metadata provider for subclasses, resolves the workflow id to a workflow, and turns
 * each custom attribute reference into metadata keyed by name. Until then associatedWorkflow
 * returns null and getDefinedCustomAttributes is empty.
 */
package com.garnolor.epp.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.epp.core.md.CustomAttributeDefinitionMd;
import com.garnolor.epp.core.md.CustomAttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.UrlAttributeMd;
import com.garnolor.epp.core.workflow.IWfWorkflow;

import java.util.Collection;
import java.util.Map;

public abstract class IssueTypeBase implements IIssueType {

    private String id;
    private String title;
    private String workflowId;
    private String entity;
    /**
     * Resolved from workflowId during init.
     */
    private IWfWorkflow workflow;
    /**
     * Set by init and read by subclasses when they build their managers.
     */
    protected IMdProvider mdProvider;
    private UrlAttributeMd[] urlAttributes = new UrlAttributeMd[0];
    private CustomAttributeBean[] customAttributes = new CustomAttributeBean[0];
    /**
     * Filled only by init from customAttributes; the getters read this map, not the bean array.
     */
    private Map<String, CustomAttributeMd> custAttrs = new CaseInsensitiveKeyMap<CustomAttributeMd>();
    private String roles;


    @Override
    public IWfWorkflow associatedWorkflow() {
        return workflow;
    }

    @Override
    public void init(IMdProvider mdProvider) {
        this.mdProvider = mdProvider;
        // Preconditions: entity and workflowId must be configured, and the workflow id must be
        // known to the provider's workflow engine.
        AssertUtil.assertNotNull(entity, "Entity name is missing");

        AssertUtil.assertNotNull(workflowId, "No workflow configured for " + getClass().getName());
        workflow = mdProvider.getWorkflowEngine().getWorkflowById(workflowId);
        AssertUtil.assertNotNull(workflow, "Workflow '" + workflowId + "' not found.");

        // Each reference needs a name and a definition of that name in the provider; label and
        // type come from the definition, so the bean's own label is not used. A repeated name
        // replaces the earlier map entry.
        for (CustomAttributeBean att : customAttributes) {
            AssertUtil.assertNotNull(att.getName(), "Name is missing on a custom attribute definition!");
            CustomAttributeDefinitionMd attDef = mdProvider.getCustomAttributeDefinition(att.getName());
            AssertUtil.assertNotNull(attDef, "IssueType '" + id + "' references unknown custom attribute '" + att.getName() + "'");
            CustomAttributeMd md = new CustomAttributeMd(att.getName(), attDef.getLabel(), attDef.getAttributeType());
            custAttrs.put(att.getName(), md);
        }

    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setUrlAttributes(UrlAttributeMd[] urlAttributes) {
        this.urlAttributes = urlAttributes;
    }

    @Override
    public UrlAttributeMd[] getUrlAttributes() {
        return urlAttributes;
    }

    public CustomAttributeBean[] getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(CustomAttributeBean[] customAttributes) {
        this.customAttributes = customAttributes;
    }


    @Override
    public Collection<CustomAttributeMd> getDefinedCustomAttributes() {
        // Live view of the map, empty before init.
        return custAttrs.values();
    }

    @Override
    public CustomAttributeMd getCustomAttributeByName(String name) {
        return custAttrs.get(name);
    }

    @Override
    public String getRoles() {
        return roles;

    }

    public void setRoles(String roles) {
        this.roles = roles;

    }


// ---------------------------------------------------------------------------------------
// custom attribute bean

    public static class CustomAttributeBean {
        /**
         * Must name a custom attribute definition known to the provider, or the assertion in init
         * fails.
         */
        private String name;
        private String label;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

    }

    @Override
    public Boolean hasValidator() {
        // False here; types that hold validators override it.
        return false;
    }

}
