/*
 * Holds the top-level metadata model as a plain bean: systems, issue types, message mappings,
 * global permissions, navigator settings and custom attribute definitions. The getters for
 * systems, message mappings and global permissions return a new empty array when the field was set
 * to null, so callers can iterate over them without a null check.
 */
package com.garnolor.epp.internal.core.md.beans;

import com.garnolor.epp.core.md.IIssueType;

public class MdBean {

    private SystemBean[] systems = new SystemBean[0];
    private IIssueType[] issueTypes = new IIssueType[0];
    private MessageMappingBean[] messageMappings = new MessageMappingBean[0];
    private PermissionConstraintsBean[] globalPermissions = new PermissionConstraintsBean[0];
    private NavigatorConfigurationBean navigatorConfiguration;
    /**
     * Unlike the array fields above, this one has no empty default, so getCustomAttributes returns
     * null until the setter is called.
     */
    private CustomAttributeDefinitionBean[] customAttributes;

    /**
     * Not null-guarded like the other array getters, so a null passed to setIssueTypes comes back
     * as null.
     */
    public IIssueType[] getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(IIssueType[] issueConfig) {
        this.issueTypes = issueConfig;
    }

    public void setMessageMappings(MessageMappingBean[] messageMappings) {
        this.messageMappings = messageMappings;
    }

    public MessageMappingBean[] getMessageMappings() {
        if (messageMappings == null)
            return new MessageMappingBean[0];
        return messageMappings;
    }

    public SystemBean[] getSystems() {
        if (systems == null) {
            return new SystemBean[0];
        }
        return systems;
    }

    public void setSystems(SystemBean[] systems) {
        this.systems = systems;
    }

    public PermissionConstraintsBean[] getGlobalPermissions() {
        if (globalPermissions == null) {
            return new PermissionConstraintsBean[0];
        }
        return globalPermissions;
    }

    public void setGlobalPermissions(PermissionConstraintsBean[] globalPermissions) {
        this.globalPermissions = globalPermissions;
    }

    /**
     * Null until set, because no default configuration is created here.
     */
    public NavigatorConfigurationBean getNavigatorConfiguration() {
        return navigatorConfiguration;
    }

    public void setNavigatorConfiguration(NavigatorConfigurationBean navigatorConfiguration) {
        this.navigatorConfiguration = navigatorConfiguration;
    }

    public CustomAttributeDefinitionBean[] getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(CustomAttributeDefinitionBean[] customAttributes) {
        this.customAttributes = customAttributes;
    }
}
