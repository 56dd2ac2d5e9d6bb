/*
 * Stands in for a Lucene index repository that holds nothing. It reports itself read-only and
 * accepts open, close, merge, insert, update and delete calls without doing anything. It answers
 * every search, count and field lookup as if the index were empty, so it needs no open call before
 * searching.
 */
package com.garnolor.epp.core.data.lucene;

import com.garnolor.epp.internal.core.data.db.DummyIndexRepositoryAccessor;
import com.garnolor.epp.internal.core.data.db.IIndexRepositoryAccessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;

public class DummyIndexRepository implements IIndexRepository {

	@Override
	public boolean isReadOnly() {
		// Always true, matching the write methods below that discard their input.
		return true;
	}

	@Override
	public void open(boolean rewrite) throws IOException {
	}

	@Override
	public void open() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void insertEntry(Map<String, Object> fields) throws IOException {
	}

	@Override
	public void forceMerge() throws IOException {
	}

	@Override
	public void forceMerge(int maxSegments) throws IOException {
	}

	@Override
	public void deleteEntries(Query q) throws IOException {
	}

	@Override
	public void deleteEntry(Object id) throws IOException {
	}

	@Override
	public void updateEntry(Map<String, Object> fields, boolean create) throws IOException {
	}

	@Override
	public List<Long> searchIds(Query query, List<IndexSortField> sortFields, int[] totalMatching) throws IOException {
		// Returns the immutable empty list, so adding to it throws. totalMatching is never
		// written, so any value the caller preset in it stays unchanged.
		return Collections.emptyList();
	}

	@Override
	public List<Long> searchIds(Query query, List<IndexSortField> sortFields, int offset, int count, int[] totalMatching)
			throws IOException {
		return Collections.emptyList();
	}

	@Override
	public Collection<Map<String, Object>> searchEntries(Query query, List<IndexSortField> sortFields,
			int[] totalMatching) throws IOException {
		return Collections.emptyList();
	}

	@Override
	public Collection<Map<String, Object>> searchEntries(Query query, List<IndexSortField> sortFields, int offset,
			int count, int[] totalMatching) throws IOException {
		return Collections.emptyList();
	}

	@Override
	public int countByQuery(Query query) throws IOException {
		return 0;
	}

	@Override
	public boolean isDirty() {
		// Always false, since setDirty ignores its argument.
		return false;
	}

	@Override
	public void setDirty(boolean dirty) {
	}

	@Override
	public Collection<RepoFieldInfo> getFieldInfos() {
		return Collections.emptyList();
	}

	@Override
	public RepoFieldInfo getFieldInfo(String fieldId) {
		// Null for any fieldId, including the id field, so callers must handle a missing field.
		return null;
	}

	@Override
	public RepoFieldInfo getIdFieldInfo() {
		return null;
	}

	@Override
	public IIndexRepositoryAccessor getAccessor() {
		// A new accessor is created on each call rather than cached.
		return new DummyIndexRepositoryAccessor();
	}

}
