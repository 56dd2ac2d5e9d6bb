package com.garnolor.epp.core.data.lucene;

import com.garnolor.epp.internal.core.data.db.IIndexRepositoryAccessor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;

/**
 * Provides indexing and low level search access to Lucene index.
 */
public interface IIndexRepository {

	/**
	 * Read-only does not mean that writes throw: DummyIndexRepository returns true here, yet it
	 * accepts open, insert, update, delete and merge calls and silently ignores them. An
	 * implementation may return empty search results without filling totalMatching, and may return
	 * null from getFieldInfo and getIdFieldInfo, so callers must handle both cases. Only the
	 * unpaged searchIds documents that an empty sortFields list also means natural ordering; the
	 * other search methods document only null.
	 */
	boolean isReadOnly();

	/**
	 * Opens the index.
	 * 
	 * @param clear
	 *            drop existing records
	 */
	void open(boolean clear) throws IOException;

	/**
	 * Opens the index.
	 */
	void open() throws IOException;

	/**
	 * Closes the index.
	 */
	void close() throws IOException;

	/**
	 * Inserts new entry to lucene repository.
	 */
	void insertEntry(Map<String, Object> fields) throws IOException;

	/**
	 * Merges all lucene segments.
	 */
	void forceMerge() throws IOException;

	/**
	 * Merges lucene segments into {@code maxSegments} segments.
	 */
	void forceMerge(int maxSegments) throws IOException;

	/**
	 * Deletes all entries which comply to {@code q} query.
	 */
	void deleteEntries(Query q) throws IOException;

	/**
	 * Deletes entry based on it's identifier.
	 */
	void deleteEntry(Object id) throws IOException;

	/**
	 * Updates or creates entry based on it's identifier. If more than one document is matching the search, first one
	 * is taken.
	 * 
	 * @param fields
	 *            values of new document
	 * @param create
	 *            Create a new document if no matching document is found.
	 */
	void updateEntry(Map<String, Object> fields, boolean create) throws IOException;

	/**
	 * Lucene query search returning entry ids.
	 * 
	 * @param sortFields
	 *            null or empty list means natural ordering
	 */
	List<Long> searchIds(Query query, List<IndexSortField> sortFields, int[] totalMatching) throws IOException;

	/**
	 * Lucene query search returning entry ids.
	 * 
	 * @param sortFields
	 *            NULL means natural ordering
	 * @param count
	 *            size of result page
	 */
	List<Long> searchIds(Query query, List<IndexSortField> sortFields, int offset, int count, int[] totalMatching)
			throws IOException;

	/**
	 * Lucene query search returning found documents.
	 * 
	 * @param sortFields
	 *            NULL means natural ordering
	 */
	Collection<Map<String, Object>> searchEntries(Query query, List<IndexSortField> sortFields, int[] totalMatching)
			throws IOException;

	/**
	 * Lucene query search returning found documents.
	 * 
	 * @param sortFields
	 *            NULL means natural ordering
	 * @param count
	 *            size of result page
	 */
	Collection<Map<String, Object>> searchEntries(Query query, List<IndexSortField> sortFields, int offset, int count,
			int[] totalMatching) throws IOException;

	/**
	 * Counts occurrencies of query.
	 */
	int countByQuery(Query query) throws IOException;

	/**
	 * Returns true if the repository content is modified and IndexWriter was not committed. Returned value does not
	 * differentiate between add and remove changes.
	 */
	boolean isDirty();

	/**
	 * Modification flag setter.
	 */
	void setDirty(boolean dirty);

	/**
	 * Returns fieldInfos describing list of fields in schema.
	 */
	Collection<RepoFieldInfo> getFieldInfos();

	/**
	 * Returns fieldInfos for specified field.
	 */
	RepoFieldInfo getFieldInfo(String fieldId);

	/**
	 * Returns fieldInfo for id field.
	 */
	RepoFieldInfo getIdFieldInfo();

	/**
	 * Returns wrapper providing static accessors for index and table names.
	 */
	IIndexRepositoryAccessor getAccessor();

}
