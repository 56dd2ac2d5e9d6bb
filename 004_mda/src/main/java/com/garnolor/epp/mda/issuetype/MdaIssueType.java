/*
 * Subclass of GeneralIssueType that adds a public name field holding "MdaIssueType".
 */
package com.garnolor.epp.mda.issuetype;

import com.garnolor.epp.core.md.issues.GeneralIssueType;

public class MdaIssueType extends GeneralIssueType{

    public String name = "MdaIssueType";
}
