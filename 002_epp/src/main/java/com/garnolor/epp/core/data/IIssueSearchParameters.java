/*
 * Declares a map-like bag of search criteria keyed by string, plus an IIdentity held through
 * setIdentity and getIdentity.
 */
package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IIssueSearchParameters {
    Collection<String> keySet();

    Set<Map.Entry<String, Object>> entrySet();

    Object get(String key);

    Object put(String key, Object value);

    void setIdentity(IIdentity identity);

    IIdentity getIdentity();
}
