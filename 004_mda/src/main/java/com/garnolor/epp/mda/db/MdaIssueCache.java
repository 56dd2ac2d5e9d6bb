/*
 * Holds one process-wide map from MdaIssueKey to the set of issue ids filed under it. The first
 * provider passed to getInstance builds the map. updateCache and delete keep it current
 * afterwards, and reloadCache replaces it wholesale. Instance methods lock this object, while
 * getInstance locks the class.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.epp.core.data.IIssue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class MdaIssueCache {
	
	private MdaIssueCache() {	}
	
	private static MdaIssueCache instance = null;
	private static Map<MdaIssueKey, Collection<Long>> cache;
	
	public static synchronized MdaIssueCache getInstance(IMdaItDataProvider provider) {
        if (instance == null) {
        	instance = new MdaIssueCache();
    	    // The provider is used only on this first call; later callers get the existing map
    	    // whatever provider they pass.
    	    cache = provider.createMdaIssues();
        }
	    return instance;
	}
	
	/**
	 * Returns null when no issue is cached under the key. The set returned is a copy of the cached
	 * one, so later updates of the cache do not change it.
	 */
	public synchronized Collection<Long> getValue(MdaIssueKey key) {
	    Collection<Long> values = cache.get(key);
	    return values == null ? null : new HashSet<>(values);
	}
	
	/**
	 * Adds the issue id under each key parsed from its instance id; a key seen for the first time
	 * gets a new set.
	 */
	public synchronized void updateCache(IIssue issue) {
		String instanceId = issue.getInstanceId();
		Collection<MdaIssueKey> keys = MdaIssueKeyParser.parse(instanceId);
		Long value = issue.getId();
		for (MdaIssueKey key : keys) {
			Collection<Long> mdaIssueValues = cache.get(key);
			if (mdaIssueValues == null) {
				HashSet<Long> issueValue = new HashSet<>();
				issueValue.add(value);
				cache.put(key, issueValue);
			} else {
				mdaIssueValues.add(value);
			}
		}
	}
	
	public synchronized void reloadCache(IMdaItDataProvider provider) {
		cache = provider.createMdaIssues();
	}
	
	/**
	 * Removes the id from each parsed key's set and drops any key whose set becomes empty, so
	 * getValue then returns null for that key instead of an empty set.
	 */
	public synchronized void delete(IIssue issue) {
		String instanceId = issue.getInstanceId();
		Collection<MdaIssueKey> keys = MdaIssueKeyParser.parse(instanceId);
	    for(MdaIssueKey key : keys) {
	    	Collection<Long> mdaIssueValues = cache.get(key);
			if (mdaIssueValues != null) {
				Long value = issue.getId();
				if (mdaIssueValues.contains(value)) {
					mdaIssueValues.remove(value); 
					if (mdaIssueValues.size() == 0) {
						cache.remove(key);
					}
				}
			}
	    }
	}
}
