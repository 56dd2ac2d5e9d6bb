/*
 * Callback interface whose visit method receives one GroupBean per call.
 */
package com.garnolor.epp.internal.core.data.db.dao;

public interface IGroupBeanVisitor {

    void visit(GroupBean bean);
}
