/*
 * Group visitor that adds every visited group to a collection supplied by the caller, in the order
 * they are visited.
 */
package com.garnolor.epp.core.data;

import java.util.Collection;

public class CollectingGroupResultVisitor implements IGroupVisitor{

    private final Collection<GroupResult> results;

    public CollectingGroupResultVisitor(Collection<GroupResult> collection) {
        this.results = collection;
    }

    @Override
    public void visit(GroupResult group) {
        results.add(group);
    }

}
