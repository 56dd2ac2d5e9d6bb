package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Search criteria kept in insertion order; null values are kept. The identity is
 * {@link IIdentity#GOD} unless set: the searches the program builds for itself (export,
 * maintenance, integrity checks, index rebuild, in-list matching) run for no caller and see every
 * issue, while a search for a user carries that user's identity.
 */
public class IssueSearchParameters implements IIssueSearchParameters {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private IIdentity identity = IIdentity.GOD;

	public IssueSearchParameters() {
	}

	/**
	 * Copies the entries and the identity of src.
	 */
	public IssueSearchParameters(IIssueSearchParameters src) {
		for (Map.Entry<String, Object> e : src.entrySet()) {
			params.put(e.getKey(), e.getValue());
		}
		identity = src.getIdentity();
	}

	@Override
	public Collection<String> keySet() {
		return params.keySet();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return params.entrySet();
	}

	@Override
	public Object get(String key) {
		return params.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		return params.put(key, value);
	}

	@Override
	public void setIdentity(IIdentity identity) {
		this.identity = identity;
	}

	@Override
	public IIdentity getIdentity() {
		return identity;
	}
}
