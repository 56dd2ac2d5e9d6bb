/*
 * Reads issue attributes by name, covering both the custom attributes of the issue type and the
 * system attributes named in IIssue.ALL_ATTR_KEYS. getAttributeType and getAttributeValue check
 * the custom attribute first, so a custom attribute whose name matches a system attribute wins.
 * For system attributes, both methods run parallel chains of name checks, one giving the declared
 * class and one reading the value. Names known to neither source, and system names with no branch,
 * raise IllegalStateException.
 */
package com.garnolor.epp.core.util;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IIssueType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Accessor for issue attribute which allows access to all issue attributes
 * in uniform way (through attribute name).
 */
public class IssueAttributeAccessor {

    /**
     * Filled once by the static block below and only read afterwards; the HashSet gives fast
     * membership checks.
     */
    private static Set<String> SYSTEM_ATTRS = new HashSet<>();

    static {
        for (final String name : IIssue.ALL_ATTR_KEYS) {
            SYSTEM_ATTRS.add(name);
        }
    }

    /**
     * Return true in case that attribute is system
     * attribute.
     */
    public static boolean isSystemAttribute(final String name) {
        return SYSTEM_ATTRS.contains(name);
    }

    /**
     * Returns true in case that attribute with name {@code name}
     * is a system attribute or a custom attribute of the given issue type.
     */
    public static boolean isAttributeDefined(final String name, final IIssueType issueType) {
        // Unlike the getters, this method checks system names first, so it never looks up the
        // issue type for them.
        if (isSystemAttribute(name)) {
            return true;
        }

        // A null issueType is dereferenced here whenever the name is not a system attribute.
        return (issueType.getCustomAttributeByName(name) != null);
    }

    /**
     * Return data type of attribute with given name on issue of provided
     * issue type.
     *
     * @param name attribute name
     * @param issueType issue type definition.
     *
     * @return attribute data type.
     */
    public static Class<?> getAttributeType(final String name, final IIssueType issueType) {
        // The type's own lookup is called twice, once to test for the attribute and once to read
        // its data type.
        if (issueType.getCustomAttributeByName(name) != null) {
            return issueType.getCustomAttributeByName(name).getDataType();
        }

        // A name that is neither custom nor system fails here, and the message includes the issue
        // type id.
        if (!SYSTEM_ATTRS.contains(name)) {
            throw new IllegalStateException("Attribute '" + name + "' is not defined on " + issueType.getId());
        }

        // id and status are Long, score and records are Integer, lastChange and creationDate are
        // Date, and the rest are String.
        if ("id".equals(name)) {
            return Long.class;
        }

        if ("type".equals(name)) {
            return String.class;
        }

        if ("instanceId".equals(name)) {
            return String.class;
        }
        
        if ("severity".equals(name)) {
            return String.class;
        }

        if ("status".equals(name)) {
            return Long.class;
        }

        if ("system".equals(name)) {
            return String.class;
        }

        if ("entity".equals(name)) {
            return String.class;
        }

        if ("score".equals(name)) {
            return Integer.class;
        }

        if ("records".equals(name)) {
            return Integer.class;
        }

        if ("assignee".equals(name)) {
            return String.class;
        }

        if ("author".equals(name)) {
            return String.class;
        }
        
        if ("lastChange".equals(name)) {
            return Date.class;
        }
        
        if ("creationDate".equals(name)) {
            return Date.class;
        }
        
        if ("description".equals(name)) {
            return String.class;
        }
        
        if ("label".equals(name)) {
            return String.class;
        }

        // Reached only for a name listed in ALL_ATTR_KEYS that has no branch above.
        throw new IllegalStateException("Retrieval of system attribute '" + name + "' not implemented");
    }

    /**
     * Return value of attribute with given name on provided issue.
     */
    public static Object getAttributeValue(final String name, final IIssue issue) {
        // Custom attributes are resolved through the issue's own type, so the same name can mean
        // different things on different issues.
        if (issue.getType().getCustomAttributeByName(name) != null) {
            return issue.getCustomAttributeValue(name);
        }

        if (!SYSTEM_ATTRS.contains(name)) {
            throw new IllegalStateException("Attribute '" + name + "' is not defined on " + issue.getTypeId());
        }

        if ("id".equals(name)) {
            return issue.getId();
        }

        if ("type".equals(name)) {
            return issue.getTypeId();
        }
        
        if ("instanceId".equals(name)) {
            return issue.getInstanceId();
        }

        if ("severity".equals(name)) {
            // Severity is turned into text with toString, matching the String declared for it in
            // getAttributeType.
            return issue.getSeverity().toString();
        }

        if ("status".equals(name)) {
            // The workflow status id is boxed as a Long, matching the Long declared for status
            // above.
            return Long.valueOf(issue.getCurrentWorkflowStep().getStatus().getId());
        }

        if ("system".equals(name)) {
            return issue.getSystem();
        }
        
        if ("entity".equals(name)) {
            return issue.getEntity();
        }
        
        if ("score".equals(name)) {
            return issue.getScore();
        }
        
        if ("records".equals(name)) {
            return issue.getNumRecords();
        }

        if ("assignee".equals(name)) {
            // Assignee and author are returned as usernames rather than user objects, matching
            // their String type.
            return issue.getAssignee().getUsername();
        }

        if ("author".equals(name)) {
            return issue.getAuthor().getUsername();
        }
        
        if ("lastChange".equals(name)) {
            return issue.getLastChangeTimestamp();
        }
        
        if ("creationDate".equals(name)) {
            return issue.getCreationTimestamp();
        }
        
        if ("description".equals(name)) {
            return issue.getProblem();
        }
        
        if ("label".equals(name)) {
            return issue.getLabel();
        }

        // This mirrors the final exception in getAttributeType for system names that have no
        // branch.
        throw new IllegalStateException("Retrieval of system attribute '" + name + "' not implemented");
    }

}
