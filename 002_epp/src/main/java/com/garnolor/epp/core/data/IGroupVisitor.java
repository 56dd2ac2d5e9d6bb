/*
 * Callback that receives grouped search results one at a time.
 */
package com.garnolor.epp.core.data;

public interface IGroupVisitor {
    void visit(GroupResult group);
}
