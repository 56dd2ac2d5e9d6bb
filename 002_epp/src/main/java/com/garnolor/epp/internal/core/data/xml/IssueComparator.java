/*
 * Orders issues by one column, chosen by name at construction, for sorting lists of issues.
 * compare picks the field by matching the column name against a fixed set of names. Any other name
 * is looked up as a custom attribute through the metadata provider. Strings and dates go through
 * null-tolerant helpers, and the descending flag negates the result at the end.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.CustomAttributeDefinitionMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.util.ConditionEvaluator;

import java.util.Comparator;
import java.util.Date;

public class IssueComparator implements Comparator<IIssue> {

    private final String sortColumn;
    private final boolean descending;
    private final IMdProvider provider;

    public IssueComparator(String sortColumn, boolean descending, IMdProvider provider) {
        this.sortColumn = sortColumn;
        this.descending = descending;
        this.provider = provider;
    }

    @Override
    public int compare(IIssue o1, IIssue o2) {
        int ret;
        // Assignee and author compare by full name. A missing or deleted user counts as an empty
        // name, so in ascending order such issues sort together before named ones.
        if ("assignee".equals(sortColumn)) {
            ret = getName(o1.getAssignee()).compareTo(getName(o2.getAssignee()));
        } else if ("id".equals(sortColumn)) {
            // Long.signum reduces the difference to -1, 0 or 1. For ids 7 and 3 the result is 1.
            ret = Long.signum(o1.getId() - o2.getId());
        } else if ("score".equals(sortColumn)) {
            ret = Long.signum(o1.getScore() - o2.getScore());
        } else if ("records".equals(sortColumn)) {
            ret = Long.signum(o1.getNumRecords() - o2.getNumRecords());
        } else if ("description".equals(sortColumn)) {
            ret = safeCompare(o1.getProblem(), o2.getProblem());
        } else if ("author".equals(sortColumn)) {
            ret = getName(o1.getAuthor()).compareTo(getName(o2.getAuthor()));
        } else if ("label".equals(sortColumn)) {
            ret = safeCompare(o1.getLabel(), o2.getLabel());
        } else if ("entity".equals(sortColumn)) {
            ret = safeCompare(o1.getEntity(), o2.getEntity());
        } else if ("creationDate".equals(sortColumn)) {
            ret = safeCompare(o1.getCreationTimestamp(), o2.getCreationTimestamp());
        } else if ("lastChange".equals(sortColumn)) {
            ret = safeCompare(o1.getLastChangeTimestamp(), o2.getLastChangeTimestamp());
        } else if ("system".equals(sortColumn)) {
            ret = safeCompare(o1.getSystem(), o2.getSystem());
        } else if ("instanceId".equals(sortColumn)) {
            ret = safeCompare(o1.getInstanceId(), o2.getInstanceId());
        } else if ("severity".equals(sortColumn)) {
            ret = o1.getSeverity().compareTo(o2.getSeverity());
        } else if ("status".equals(sortColumn)) {
            ret = safeCompare(o1.getCurrentWorkflowStep().getId(), o2.getCurrentWorkflowStep().getId());
        } else if ("type".equals(sortColumn)) {
            ret = safeCompare(o1.getType().getId(), o2.getType().getId());
        } else {
            // Unknown names are resolved only here. A bad column therefore surfaces as an
            // IllegalStateException on the first comparison, not when the comparator is built.
            final CustomAttributeDefinitionMd def = provider.getCustomAttributeDefinition(sortColumn);
            if (def != null) {
                ret = ConditionEvaluator.compare(def.getAttributeType().getLookupType().getDataType(),
                        o1.getCustomAttributeValue(sortColumn), o2.getCustomAttributeValue(sortColumn));
            } else {
                throw new IllegalStateException("Invalid search column '" + sortColumn + "'");
            }
        }
        // Negating after the comparison flips every branch at once, including the null ordering of
        // the helpers.
        if (descending) {
            ret = -ret;
        }
        return ret;
    }

    private String getName(DqitUser user) {
        return user == null || user.isDeleted() ? "" : user.getFullName();
    }

    private int safeCompare(String one, String two) {
        return StringUtil.nvl(one, "").compareTo(StringUtil.nvl(two, ""));
    }

    /**
     * Orders null dates before any real date, and treats two nulls, or the same object, as equal.
     * Comparing null with a date gives -1.
     */
    private int safeCompare(Date one, Date two) {
        if (one == two) {
            return 0;
        } else if (one == null) {
            return -1;
        } else if (two == null) {
            return 1;
        }
        return Long.signum(one.getTime() - two.getTime());
    }
}
