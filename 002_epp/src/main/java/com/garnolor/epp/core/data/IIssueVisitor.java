/*
 * Visitor callback that receives one issue per visit call.
 */
package com.garnolor.epp.core.data;

public interface IIssueVisitor {
    void visit(IIssue issue);
}
