package com.garnolor.epp.internal.core.data.db.dao;

/**
 * Visitor for visiting issue objects
 * 
 * @param <T> type of the visited issue object
 */
public interface IIssueBeanVisitor<T>
{
    /**
     * The boolean result goes back to whoever drives the visit, which decides what true or false
     * means.
     */
    boolean visit(T entry);
}
