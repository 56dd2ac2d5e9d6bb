package com.garnolor.epp.internal.core.data;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.IIssue;

/**
 * Helper methods regarding Issue
 *
 */
public class IssueHelper {
	
	/**
	 * Returns whether the issue is attached to user roles, if the issue can be seen by the current user.
	 */
	public static boolean hasIssueRoles(IIssue issue, IIdentity user) {
		// The type's roles value is the name of a custom attribute, and the issue's roles are read
		// from that attribute.
		String rolesField = StringUtil.trimToNull(issue.getType().getRoles());
		if (rolesField == null) {
			// no role set at all, anyone can see
			return true;
		}
		String strRoles = StringUtil.trimToNull(issue.getCustomAttributeValue(rolesField));
		if (strRoles == null) {
			// no role in issue, everyone can see
			return true;
		}
		if (user == null) {
			// issue with roles, but anonymous user, he/she will see nothing
			return false;
		}
		// normal check for the requred roles
		String[] roles = StringUtil.split(strRoles, ',');
		// Roles are comma-separated and blank entries are skipped. Holding any one listed role is
		// enough.
		for (String r: roles) {
			r = StringUtil.trimToNull(r);
			if (r != null && user.hasRole(r)) {
				return true;
			}
		}
		return false;
	}

}
