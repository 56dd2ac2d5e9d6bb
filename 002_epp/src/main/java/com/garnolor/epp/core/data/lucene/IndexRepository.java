/*
 * Maintains a Lucene index of entries whose fields are described by a list of RepoFieldInfo,
 * exactly one of which is looked up as the ID. The constructor builds a per-field analyzer. open
 * asks the subclass for a Directory and wraps either an IndexWriter or a read-only accessor in an
 * IIndexWriterAccessor, and writes, commits and merges go through that accessor while synchronized
 * on it. Single inserts, updates and deletes commit at once, while the batch helpers collect work
 * and apply it in one commit, rolling back on I/O failure. Searches open a fresh reader per call
 * and return IDs or field maps; open must come before any of these and close releases writer and
 * directory.
 */
package com.garnolor.epp.core.data.lucene;

import com.garnolor.epp.internal.core.data.db.IIndexRepositoryAccessor;
import com.garnolor.epp.internal.core.data.db.IndexRepositoryAccessor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.uninverting.UninvertingReader;
import org.apache.lucene.uninverting.UninvertingReader.Type;

public abstract class IndexRepository implements IIndexRepository {

    /**
     * Chooses how createWriterAccessor opens the index: CREATE_OR_APPEND keeps existing documents,
     * REWRITE opens with OpenMode.CREATE so the previous contents are replaced, and READ_ONLY
     * builds no IndexWriter at all.
     */
    public static enum Mode {

        CREATE_OR_APPEND,
        REWRITE,
        READ_ONLY;
    }

    /** Keyword analyzer for term, integer and sorting fields. */
    private static final Analyzer TERM_ANALYZER = new KeywordAnalyzer();
    /** Fulltext analyzer for string fields. */
    private static final Analyzer FULLTEXT_ANALYZER = new TwoLevelAnalyzer();

    /**
     * Per-field analyzer built in the constructor; any field name not in its map, for example
     * extra names produced by createFields, falls back to StandardAnalyzer.
     */
    private final Analyzer analyzer;

    /**
     * Kept in the given order, so the first ID field in this list is the one findIdField picks and
     * createDocumentFrom visits fields in this order.
     */
    private final List<RepoFieldInfo> repoFields = new ArrayList<RepoFieldInfo>();
    /**
     * Keyed by external name; if two infos share an external name the later one replaces the
     * earlier here while both stay in repoFields.
     */
    private final Map<String, RepoFieldInfo> repoFieldMap = new HashMap<String, RepoFieldInfo>();
    /**
     * External name of the ID field, fixed at construction and used to pull the ID out of value
     * maps and to find its RepoFieldInfo.
     */
    private final String idField;

    /**
     * Only read and written through isDirty and setDirty; no other method here changes it.
     */
    private boolean dirty = false;

    private final boolean readOnly;

    /** true, when directory is opened. */
    private boolean opened = false;

    /** internal writer, it is create on {@link #open(boolean)} call. */
    private IIndexWriterAccessor writerAcc;

    /** Index directory, it is created on {@link #open(boolean)} call. */
    private Directory directory;

    /**
     * For each field, picks the analyzer per Lucene field name: TERM and INTEGER fields are
     * indexed whole by the keyword analyzer, a STRING field gets two names, the sorting one kept
     * as a single token and the lookup one analyzed as full text, and any other lookup type is
     * full text under its external name. Throws if no field has presence mode ID, so every
     * instance has an ID field.
     */
    public IndexRepository(Collection<RepoFieldInfo> fields, boolean readOnly) {
        this.readOnly = readOnly;
        this.repoFields.addAll(fields);
        final Map<String, Analyzer> analyzerMap = new HashMap<String, Analyzer>();
        for (final RepoFieldInfo field : fields) {
            this.repoFieldMap.put(field.getExternalName(), field);
            // determine analyzer
            switch (field.getLookupType()) {
            case TERM:
                analyzerMap.put(field.getExternalName(), TERM_ANALYZER);
                break;
            case STRING:
                // The keyword analyzer turns the whole sorting value into one token, which sorting
                // by that name relies on.
                analyzerMap.put(field.getSortingName(), TERM_ANALYZER);
                analyzerMap.put(field.getLookupName(), FULLTEXT_ANALYZER);
                break;
            case INTEGER:
                analyzerMap.put(field.getExternalName(), TERM_ANALYZER);
                break;
            default:
                analyzerMap.put(field.getExternalName(), FULLTEXT_ANALYZER);
                break;
            }
        }
        analyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer(), analyzerMap);
        // The ID check runs after the analyzer is built, so a field list without an ID still fails
        // here rather than later on the first write.
        idField = findIdField();
        if (idField == null) {
            throw new IllegalStateException("No ID field defined");
        }
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Builds a fresh config on every call, since each IndexWriter takes its own config. A merge
     * factor of 2 with a minimum of 2 documents merges as soon as two segments of the same level
     * exist, keeping the segment count low, and the serial scheduler runs those merges in the
     * calling thread; compound files are turned off.
     */
    private IndexWriterConfig getIndexWriterConfig() {
        final IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
        final MergeScheduler ms = new SerialMergeScheduler();
        final LogDocMergePolicy mp = new LogDocMergePolicy();
        mp.setMinMergeDocs(2);
        mp.setMaxMergeDocs(Integer.MAX_VALUE);
        mp.setMergeFactor(2);
        iwc.setUseCompoundFile(false);
        iwc.setMergePolicy(mp);
        iwc.setMergeScheduler(ms);
        iwc.setMergePolicy(mp);
        return iwc;
    }

    /**
     * Returns null when no field has mode ID, which the constructor turns into an exception.
     */
    private String findIdField() {
        for (final RepoFieldInfo field : this.repoFields) {
            if (FieldPresenceMode.ID.equals(field.getMode())) {
                return field.getExternalName();
            }
        }
        return null;
    }

    /**
     * Called once per open; the directory it returns is closed again by close, or by open itself
     * when creating the writer fails.
     */
    protected abstract Directory prepareDirectory() throws IOException;

    /**
     * Builds the mapping UninvertingReader uses so that readers can sort on indexed fields. For a
     * field whose lookup type carries String data, the lookup name gets the data type's
     * uninverting type and the sorting name gets SORTED; for example, data type STRING maps the
     * lookup name to BINARY. Other fields map their external name. Requires directory to be set
     * already.
     */
    protected IIndexWriterAccessor createWriterAccessor(Mode mode) throws IOException {
        final Map<String, Type> uninvertingMapping = new HashMap<String, UninvertingReader.Type>();
        for (final RepoFieldInfo fieldInfo : this.repoFields) {
            if (fieldInfo.getLookupType().getDataType() == String.class) {
                uninvertingMapping.put(fieldInfo.getLookupName(), fieldInfo.getDataType().uninverting);
                uninvertingMapping.put(fieldInfo.getSortingName(), Type.SORTED);
            } else {
                uninvertingMapping.put(fieldInfo.getExternalName(), fieldInfo.getDataType().uninverting);
            }
        }
        IndexWriterConfig iwc = null;

        switch (mode) {
        case REWRITE:
            iwc = getIndexWriterConfig();
            iwc.setOpenMode(OpenMode.CREATE);
            return new IndexWriterAccessor(new IndexWriter(this.directory, iwc), uninvertingMapping);
        case CREATE_OR_APPEND:
            iwc = getIndexWriterConfig();
            iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
            return new IndexWriterAccessor(new IndexWriter(this.directory, iwc), uninvertingMapping);
        case READ_ONLY:
            return new ReadOnlyIndexWriterAccessor(this.directory, uninvertingMapping);
        default:
            break;
        }
        // Reached only for a Mode constant that has no case above.
        throw new IllegalStateException("Unknown mode: " + mode.toString());
    }

    /**
     * Sets opened before preparing the directory and resets it when an IOException occurs, so a
     * failed open can be retried. A read-only repository may be opened, but not with rewrite.
     */
    @Override
    public void open(boolean rewrite) throws IOException {
        if (opened) {
            throw new IllegalStateException("Index repository is already opened");
        }
        if (rewrite && readOnly) {
            throw new IllegalStateException("Index repository is read only.");
        }
        opened = true;
        try {
            this.directory = prepareDirectory();
            // Read-only takes precedence over rewrite here; the rewrite-on-read-only case was
            // already rejected above.
            this.writerAcc = createWriterAccessor(readOnly ? Mode.READ_ONLY : (rewrite ? Mode.REWRITE : Mode.CREATE_OR_APPEND));
        } catch (final IOException e) {
            // Without its directory or writer (e.g. the index is locked) it stays closed.
            safeClose(this.directory);
            this.directory = null;
            opened = false;
            throw e;
        }
        // Every successful open merges the index down to one segment and commits, which may
        // rewrite the whole index on disk; the read-only accessor ignores both calls.
        forceMerge(1);
        this.writerAcc.commit();
    }

    @Override
    public void open() throws IOException {
        open(false);
    }

    /**
     * Locks on the accessor so that a write running in another thread finishes before the writer
     * closes. Afterwards writerAcc is null, so any method that synchronizes on it needs the
     * repository to be opened again first.
     */
    @Override
    public void close() throws IOException {
        if (!opened) {
            throw new IllegalStateException("Index repository is not opened");
        }
        synchronized (writerAcc) {
            this.writerAcc.close();
            this.writerAcc = null;
            if (this.directory != null) {
                safeClose(this.directory);
                this.directory = null;
            }
            this.opened = false;
        }
    }

    /**
     * Creates lucene document required by field info data from field value map.
     *
     * @param fields
     * @return
     */
    private Document createDocumentFrom(Map<String, Object> fields) {
        // Only declared fields are read from the map; extra keys are ignored. A null value fails
        // for ID and REQUIRED fields and is skipped for OPTIONAL ones. A String value is
        // normalized and parsed for numeric data types, for example "42" on an INT field becomes
        // Integer 42. Non-string values go to createFields unchanged.
        final Document doc = new Document();
        for (final RepoFieldInfo field : this.repoFields) {
            final String externalName = field.getExternalName();
            Object value = fields.get(externalName);

            if (value == null) {
                switch (field.getMode()) {
                case ID:
                    throw new IllegalStateException("Missing ID field value");
                case REQUIRED:
                    throw new IllegalStateException("Missing value for required field: " + externalName);
                case OPTIONAL:
                    value = null;
                    break;
                default:
                    break;
                }
            } else if (value instanceof String) {
                // preprocess strings and convert them to the numeric data type, unparsable optional values are dropped
                final String sValue = LuceneUtils.normalizeStringValue((String) value);
                try {
                    switch (field.getDataType()) {
                    case DOUBLE:
                        value = Double.valueOf(sValue);
                        break;
                    case INT:
                        value = Integer.valueOf(sValue);
                        break;
                    case LONG:
                        value = Long.valueOf(sValue);
                        break;
                    default:
                        break;
                    }
                } catch (final NumberFormatException e) {
                    // A parse failure drops the value of an OPTIONAL field; an ID or REQUIRED
                    // field fails as if its value were missing.
                    if (!FieldPresenceMode.OPTIONAL.equals(field.getMode())) {
                        throw new IllegalStateException("Invalid value for required field: " + externalName, e);
                    }
                    value = null;
                }
            }

            // createFields may yield several Lucene fields for one value, such as separate lookup
            // and sorting fields, or null, in which case nothing is added.
            if (value != null) {
                final IndexableField[] fieldsToAdd = field.createFields(value);
                if (fieldsToAdd != null) {
                    for (final IndexableField indexable : fieldsToAdd) {
                        doc.add(indexable);
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Merges values from input parameters into single {@code newFields} map.
     *
     * Rules:
     * <ul>
     * <li>ID field is copied to {@code newFields}</li>
     * <li>If {@code newFields} contains non-null field data, this data are used</li>
     * <li>If {@code newFields} contains null field data, the field is removed from the map</li>
     * <li>Otherwise the field value stored in document is copied (null when absent).</li>
     * </ul>
     *
     * @param doc
     * @param newFields
     */
    private void mergeDocumentToMap(Document doc, Map<String, Object> newFields) {
        // copy missing value to map
        for (final RepoFieldInfo info : this.repoFields) {
            // Mutates the caller's map in place. Values taken from the old document come from
            // Document.get, which gives the stored string form, so numeric values re-enter
            // createDocumentFrom as strings and are parsed back there.
            final String fieldName = info.getExternalName();
            if (FieldPresenceMode.ID.equals(info.getMode())) {
                // The ID is always overwritten with the stored value from the old document, so the
                // caller's own ID object is not written back.
                newFields.put(fieldName, doc.get(fieldName));
            } else {
                // if value is missing
                if (!newFields.containsKey(fieldName)) {
                    newFields.put(fieldName, doc.get(fieldName));
                } else {
                    final Object value = newFields.get(fieldName);
                    if (value == null) {
                        // Removing the key makes createDocumentFrom see null, which clears an
                        // OPTIONAL field and fails for a REQUIRED one.
                        newFields.remove(fieldName);
                    }
                }
            }

        }
    }

    /**
     * Adds new entry to repository.
     *
     * @param fields
     * @throws IOException
     */
    @Override
    public void insertEntry(Map<String, Object> fields) throws IOException {
        // Builds and commits one document at once; unlike addBatchEntry, no check is made for an
        // existing document with the same ID.
        final List<Document> list = new ArrayList<Document>();
        list.add(createDocumentFrom(fields));
        writeDoc(list);
    }

    /**
     * Each batch helper holds the accessor that is current at creation, so it belongs to this open
     * session and must be committed before close.
     */
    public IndexBatchInserter createBatchInserter() {
        assertOpened();
        return new IndexBatchInserter(this.writerAcc);
    }

    public IndexBatchUpdater createBatchUpdater() {
        assertOpened();
        return new IndexBatchUpdater(this.writerAcc);
    }

    public IndexBatchDeleter createBatchDeleter() {
        assertOpened();
        return new IndexBatchDeleter(this.writerAcc);
    }

    /**
     * Add and commit happen under the same lock, so another thread's batch commit cannot slip in
     * between them.
     */
    private void writeDoc(Collection<Document> docs) throws IOException {
        assertOpened();
        synchronized (writerAcc) {
            this.writerAcc.addDocuments(docs);
            this.writerAcc.commit();
        }
    }

    /**
     * Merges index file into one.
     *
     * @throws IOException
     */
    @Override
    public void forceMerge() throws IOException {
        forceMerge(1);
    }

    /**
     * Merges index file into {@code maxSegments}.
     *
     * @param maxSegments
     * @throws IOException
     */
    @Override
    public void forceMerge(int maxSegments) throws IOException {
        // Synchronizing on writerAcc throws NullPointerException when the repository is not
        // opened.
        synchronized (writerAcc) {
            this.writerAcc.forceMerge(maxSegments);
        }
    }


    @Override
    public void deleteEntries(final Query q) throws IOException {
        deleteDocuments(q);
    }

    /**
     * Delete all documents with given ID.
     *
     * @param id
     * @throws IOException
     */
    @Override
    public void deleteEntry(final Object id) throws IOException {
        // The ID field's own query type is used, so the value must be of a type its
        // createSearchQuery accepts.
        if (id == null) {
            throw new IllegalStateException("Cannot delete document with null id");
        }
        final RepoFieldInfo field = getIdFieldInfo();
        final Query q = field.createSearchQuery(id);
        deleteDocuments(q);
    }

    private void deleteDocuments(final Query q) throws IOException {
        synchronized (writerAcc) {
            this.writerAcc.deleteDocuments(q);
            this.writerAcc.commit();
        }
    }

    /**
     * Finds the current document with searchUnique, which reads the last committed state only, so
     * changes still cached in a batch are not seen. With create false a missing entry makes
     * searchUnique throw; with create true a new document is built from the values alone. More
     * than one match always throws.
     */
    private EntryUpdateInfo prepareEntryUpdate(Map<String, Object> values, boolean create) throws IOException {
        final Object id = values.get(this.idField);
        if (id == null) {
            throw new IllegalStateException("Cannot update document, it has no ID");
        }
        final RepoFieldInfo idInfo = getIdFieldInfo();
        final Query q = idInfo.createSearchQuery(id);
        final Document oldDoc = searchUnique(q, !create);
        Document newDoc = null;
        // merge values
        if (oldDoc == null) {
            if (!create) {
                return null;
            }
            newDoc = createDocumentFrom(values);
        } else {
            // Fills the caller's map with the old stored values before building the replacement,
            // so the map is changed as a side effect.
            this.mergeDocumentToMap(oldDoc, values);
            newDoc = createDocumentFrom(values);
        }
        return new EntryUpdateInfo(q, newDoc);
    }

    /**
     * Updates or creates entry in the index repository.
     *
     * @param values
     * @param create
     *            allow document creation.
     * @throws IOException
     */
    @Override
    public void updateEntry(Map<String, Object> values, boolean create) throws IOException {
        // Delete of the old version and add of the new one go into the same commit, so a reader of
        // the committed index sees either both or neither.
        final EntryUpdateInfo update = prepareEntryUpdate(values, create);
        if (update != null) {
            synchronized (writerAcc) {
                this.writerAcc.deleteDocuments(update.removalQuery);
                this.writerAcc.addDocument(update.newDoc);
                this.writerAcc.commit();
            }
        }
    }

    @Override
    public List<Long> searchIds(Query query, List<IndexSortField> sortFields, int[] totalHits) throws IOException {
        // Passing Integer.MAX_VALUE as count returns every hit from offset 0.
        return loadIds(searchInternal(query, sortFields, 0, Integer.MAX_VALUE, totalHits));
    }

    @Override
    public List<Long> searchIds(Query query, List<IndexSortField> sortFields, int offset, int count, int[] totalHits) throws IOException {
        return loadIds(this.searchInternal(query, sortFields, offset, count, totalHits));
    }

    @Override
    public Collection<Map<String, Object>> searchEntries(Query query, List<IndexSortField> sortFields, int[] totalHits) throws IOException {
        return loadEntries(this.searchInternal(query, sortFields, 0, Integer.MAX_VALUE, totalHits));
    }

    @Override
    public Collection<Map<String, Object>> searchEntries(Query query, List<IndexSortField> sortFields, int offset, int count, int[] totalHits)
            throws IOException {
        return loadEntries(this.searchInternal(query, sortFields, offset, count, totalHits));
    }

    /**
     * The ID field's readFieldData result is cast to Long, so this only works for ID fields that
     * read back as Long.
     */
    private List<Long> loadIds(Collection<Document> docs) {
        final List<Long> out = new ArrayList<>();
        final RepoFieldInfo idInfo = this.repoFieldMap.get(this.idField);
        if (docs != null) {
            for (final Document doc : docs) {
                out.add((Long) idInfo.readFieldData(doc));
            }

        }
        return out;
    }

    /**
     * Only stored fields appear in doc.getFields. Declared names are decoded by their
     * RepoFieldInfo and other names are kept as raw strings; a name stored more than once is
     * decoded again with the same key, so the map holds one value per name.
     */
    private Collection<Map<String, Object>> loadEntries(Collection<Document> docs) {
        final Collection<Map<String, Object>> out = new ArrayList<>();
        if (docs != null) {

            for (final Document doc : docs) {
                final Map<String, Object> map = new HashMap<>();
                for (final IndexableField field : doc.getFields()) {
                    final String fName = field.name();
                    final RepoFieldInfo info = this.repoFieldMap.get(fName);
                    if (this.repoFieldMap.containsKey(fName)) {
                        map.put(fName, info.readFieldData(doc));
                    } else {
                        map.put(fName, field.stringValue());
                    }
                }
                out.add(map);
            }
        }
        return out;
    }

    /**
     * Executes query and optional sorting.
     *
     * @param query
     * @param sortFields
     *            list of sorted fields
     * @param offset
     * @param count
     * @return
     * @throws IOException
     */
    private Collection<Document> searchInternal(Query query, List<IndexSortField> sortFields, int offset, int count, int[] totalHits)
            throws IOException {
        // Offset must be zero or more and count at least one. The reader comes from the accessor:
        // for a writable repository it is a near-real-time reader on the writer, so recent
        // uncommitted additions can be visible; in read-only mode it reads the directory.
        IndexReader reader = null;
        if (offset < 0) {
            throw new IllegalStateException("invalid offset: " + offset);
        }
        if (count <= 0) {
            throw new IllegalStateException("invalid count: " + count);
        }

        try {
            reader = this.writerAcc.createReader();
        } catch (final IOException e) {
            safeClose(reader);
            throw e;
        }
        final IndexSearcher searcher = new IndexSearcher(reader);

        try {
            TopDocs topDocs = null;
            // All hits are fetched and the page is cut out afterwards, so cost grows with total
            // hits rather than with count.
            final int effCount = Integer.MAX_VALUE;
            if ((sortFields == null) || (sortFields.size() <= 0)) {
                topDocs = searcher.search(query, effCount);
            } else {
                final Sort sort = new Sort();

                final List<SortField> fields = new ArrayList<SortField>();

                // Each sort field name must be a declared external name; its sorting name and sort
                // type come from the RepoFieldInfo, which is why the reader is wrapped with the
                // uninverting mapping.
                for (final IndexSortField sortField : sortFields) {

                    final RepoFieldInfo fieldInfo = this.repoFieldMap.get(sortField.getFieldName());
                    fields.add(new SortField(fieldInfo.getSortingName(), fieldInfo.getSortFieldType(), sortField.isDescending()));
                }
                sort.setSort(fields.toArray(new SortField[fields.size()]));
                topDocs = searcher.search(query, effCount, sort);
            }
            if ((totalHits != null) && (totalHits.length > 0)) {
                totalHits[0] = topDocs.totalHits;
            }
            final Collection<Document> found = new ArrayList<Document>();
            final ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            if (offset < topDocs.totalHits) {
                // The long sum avoids int overflow: with offset 5 and count Integer.MAX_VALUE an
                // int sum would go negative. For offset 20, count 10 and 25 hits, documents 20 to
                // 24 are returned and totalHits[0] is 25.
                for (int i = offset; i < Math.min(((long) offset + count), topDocs.totalHits); i++) {
                    final Document doc = searcher.doc(scoreDocs[i].doc);
                    found.add(doc);
                }
            }
            return found;
        } finally {
            // Closed on every path; the documents already loaded stay usable after the reader is
            // closed.
            reader.close();
        }
    }

    /**
     * Search unique entry by {@code query}.
     *
     * @param query
     * @return
     * @throws IOException
     */
    private Document searchUnique(Query query, boolean mustExist) throws IOException {
        // Two hits are enough to tell one match from several, since totalHits counts all matches.
        // The reader is opened straight on the directory, so it sees only committed data and has
        // no uninverting wrapper.
        IndexReader reader = null;
        try {
            reader = DirectoryReader.open(this.directory);
        } catch (final IOException e) {
            safeClose(reader);
            throw e;
        }
        final IndexSearcher searcher = new IndexSearcher(reader);

        try {
            final TopDocs topDocs = searcher.search(query, 2);
            if (topDocs.totalHits > 1) {
                throw new IllegalStateException("Query [" + query.toString() + "] matches more than single document");
            }
            if (topDocs.totalHits == 0) {
                if (mustExist) {
                    throw new IllegalStateException("Query [" + query.toString() + "] does not match any document");
                } else {
                    return null;
                }
            }
            return searcher.doc(topDocs.scoreDocs[0].doc);
        } finally {
            reader.close();
        }
    }

    @Override
    public int countByQuery(Query query) throws IOException {
        IndexReader reader = null;
        try {
            reader = DirectoryReader.open(this.directory);
        } catch (final IOException e) {
            safeClose(reader);
            throw e;
        }
        final IndexSearcher searcher = new IndexSearcher(reader);

        try {
            final TotalHitCountCollector collector = new TotalHitCountCollector();
            searcher.search(query, collector);
            return collector.getTotalHits();
        } finally {
            reader.close();
        }
    }

    /**
     * Uses directory as the open flag because open and close set and clear it together with the
     * writer.
     */
    private void assertOpened() {
        if (this.directory == null) {
            throw new IllegalStateException("repository is not opened");
        }
    }

    /**
     * Swallows close errors so cleanup cannot mask the exception already being thrown.
     */
    private static void safeClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (final IOException e) {
            // nop
        }
    }

    @Override
    public boolean isDirty() {
        return this.dirty;
    }

    /** {@inheritDoc}. */
    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public Collection<RepoFieldInfo> getFieldInfos() {

        // Read-only view of the live list; callers cannot add or remove field infos through it.
        return Collections.unmodifiableList(this.repoFields);
    }

    @Override
    public RepoFieldInfo getFieldInfo(String name) {
        return this.repoFieldMap.get(name);
    }

    @Override
    public RepoFieldInfo getIdFieldInfo() {
        return this.repoFieldMap.get(this.idField);
    }

    @Override
    public IIndexRepositoryAccessor getAccessor() {
        return new IndexRepositoryAccessor(this);
    }

    /**
     * Checks each ID against the index before caching the document; the check sees only the index,
     * not documents still waiting in this batch's cache.
     */
    public class IndexBatchInserter {

        private final List<Document> cache = new ArrayList<Document>();
        private final IIndexWriterAccessor writer;

        private IndexBatchInserter(IIndexWriterAccessor writer) {
            this.writer = writer;
        }

        public void addBatchEntry(Map<String, Object> fields) throws IOException {
            final Object id = fields.get(IndexRepository.this.idField);
            if (id == null) {
                throw new IllegalStateException("Cannot insert document, it has no ID");
            }
            final RepoFieldInfo idInfo = getIdFieldInfo();
            final Query q = idInfo.createSearchQuery(id);
            // A small count is enough because only the presence of any match matters.
            final Collection<Document> oldDoc = IndexRepository.this.searchInternal(q, null, 0, 10, null);
            if (oldDoc.size() > 0) {
                throw new IllegalStateException("Document ID=" + id + " is present in index repository.");
            }
            this.cache.add(IndexRepository.this.createDocumentFrom(fields));
        }

        /**
         * The cache is cleared only after a successful commit. On failure, Lucene's rollback
         * discards every uncommitted change on the shared writer, including other callers'
         * changes, and closes that writer.
         */
        public void commit() throws IOException {
            if (this.cache.isEmpty()) {
                return;
            }
            synchronized (this.writer) {
                try {
                    this.writer.addDocuments(this.cache);
                    this.writer.commit();
                    this.cache.clear();
                } catch (final IOException e) {
                    this.writer.safeRollback();
                    throw e;
                }
            }
        }

        public void close() throws IOException {
            this.commit();
        }
    }

    /**
     * Helper class for transfering info about document update.
     */
    public static class EntryUpdateInfo {
        private final Query removalQuery;
        private final Document newDoc;

        private EntryUpdateInfo(Query q, Document newDoc) {
            removalQuery = q;
            this.newDoc = newDoc;
        }
    }

    /**
     * Each update is merged against the last committed version, so two updates of the same ID in
     * one batch are both based on the same old document; they are applied in order, so the later
     * one wins.
     */
    public class IndexBatchUpdater {

        private final IIndexWriterAccessor writer;
        private final Collection<EntryUpdateInfo> cache = new ArrayList<>();

        private IndexBatchUpdater(IIndexWriterAccessor writer) {
            this.writer = writer;
        }

        public void addBatchUpdate(Map<String, Object> fields, boolean create) throws IOException {
            final EntryUpdateInfo info = IndexRepository.this.prepareEntryUpdate(fields, create);
            if (info != null) {
                this.cache.add(info);
            }
        }

        /**
         * Delete-then-add pairs are applied in the order they were queued and made visible
         * together by a single commit.
         */
        public void commit() throws IOException {
            if (this.cache.isEmpty()) {
                return;
            }
            synchronized (this.writer) {
                try {
                    for (final EntryUpdateInfo info : this.cache) {
                        this.writer.deleteDocuments(info.removalQuery);
                        this.writer.addDocument(info.newDoc);
                    }
                    this.writer.commit();
                    this.cache.clear();
                } catch (final IOException e) {
                    this.writer.safeRollback();
                    throw e;
                }
            }
        }

        public void close() throws IOException {
            this.commit();
        }
    }

    /**
     * Queues one ID query per delete call and applies them all in a single commit.
     */
    public class IndexBatchDeleter {

        private final IIndexWriterAccessor writer;
        private final RepoFieldInfo idField;
        private final Collection<Query> queries = new ArrayList<>();

        private IndexBatchDeleter(IIndexWriterAccessor writer) {
            this.writer = writer;
            // The ID field info is looked up once, when the deleter is created.
            this.idField = IndexRepository.this.getIdFieldInfo();
        }

        public void delete(Object id) {
            final Query q = this.idField.createSearchQuery(id);
            // A null query from createSearchQuery is skipped, so such an ID deletes nothing.
            if (q != null) {
                this.queries.add(q);
            }
        }

        public void commit() throws IOException {
            if (this.queries.isEmpty()) {
                return;
            }
            synchronized (this.writer) {
                try {
                    for (final Query q : this.queries) {
                        this.writer.deleteDocuments(q);
                    }
                    this.writer.commit();
                    this.queries.clear();
                } catch (final IOException e) {
                    this.writer.safeRollback();
                    throw e;
                }
            }
        }

        public void close() throws IOException {
            this.commit();
        }
    }

    /**
     * Drives createDocumentFrom: ID and REQUIRED fields must have a usable value, while OPTIONAL
     * fields may be absent or unparsable.
     */
    public static enum FieldPresenceMode {
        ID,
        REQUIRED,
        OPTIONAL;
    }

    /**
     * Each data type carries the UninvertingReader type used for its field names in
     * createWriterAccessor.
     */
    public static enum LuceneFieldDataType {
        INT(Type.INTEGER),
        LONG(Type.LONG),
        DOUBLE(Type.DOUBLE),
        STRING(Type.BINARY);

        public final Type uninverting;

        private LuceneFieldDataType(Type uninverting) {
            this.uninverting = uninverting;
        }
    }

    /**
     * All index access goes through this interface so that writable and read-only repositories
     * share one code path; every write call here is made while synchronized on the instance.
     */
    public static interface IIndexWriterAccessor {

        void commit() throws IOException;

        void close() throws IOException;

        void addDocuments(Collection<Document> docs) throws IOException;

        void addDocument(Document doc) throws IOException;

        void forceMerge(int maxSegments) throws IOException;

        void deleteDocuments(Query q) throws IOException;

        IndexReader createReader() throws IOException;

        void safeRollback();
    }

    public static class IndexWriterAccessor implements IIndexWriterAccessor {

        private final IndexWriter writer;

        private final Map<String, Type> uninvertingMapping;

        public IndexWriterAccessor(IndexWriter writer, Map<String, Type> uninvertingMapping) {
            this.writer = writer;
            this.uninvertingMapping = uninvertingMapping;
        }

        @Override
        public void commit() throws IOException {
            this.writer.commit();
        }

        @Override
        public void close() throws IOException {
            // Close errors are swallowed by safeClose, so closing the repository does not fail
            // because of the writer.
            if (this.writer != null) {
                safeClose(this.writer);
            }
        }

        @Override
        public void addDocuments(Collection<Document> docs) throws IOException {
            this.writer.addDocuments(docs);
        }

        @Override
        public void addDocument(Document doc) throws IOException {
            this.writer.addDocument(doc);
        }

        @Override
        public void forceMerge(int maxSegments) throws IOException {
            // Passing true makes the call block until the merges have finished.
            this.writer.forceMerge(maxSegments, true);
        }

        @Override
        public void deleteDocuments(Query q) throws IOException {
            this.writer.deleteDocuments(new Query[] {q});
        }

        @Override
        public IndexReader createReader() throws IOException {
            // A near-real-time reader on the writer; with applyAllDeletes false, deletes that are
            // still buffered may not be visible yet. The caller owns the wrapped reader and must
            // close it.
            final DirectoryReader reader = DirectoryReader.open(this.writer, false);
            return UninvertingReader.wrap(reader, this.uninvertingMapping);
        }

        @Override
        public void safeRollback() {
            try {
                // Rollback discards uncommitted changes and closes the writer; its I/O errors are
                // ignored so the original failure is the one rethrown.
                this.writer.rollback();
            } catch (final IOException e) {
                // nop
            }

        }
    }

    /**
     * Write, commit, merge and rollback calls all do nothing, so write paths run without error but
     * leave the index unchanged; only createReader does any work.
     */
    public static class ReadOnlyIndexWriterAccessor implements IIndexWriterAccessor {

        private final Directory directory;

        private final Map<String, Type> uninvertingMapping;

        public ReadOnlyIndexWriterAccessor(Directory directory, Map<String, Type> uninvertingMapping) {
            this.directory = directory;
            this.uninvertingMapping = uninvertingMapping;
        }

        @Override
        public void commit() throws IOException {
            // readonly
        }

        @Override
        public void close() throws IOException {
            // readonly
        }

        @Override
        public void addDocuments(Collection<Document> docs) throws IOException {
            // readonly
        }

        @Override
        public void addDocument(Document doc) throws IOException {
            // readonly
        }

        @Override
        public void forceMerge(int maxSegments) throws IOException {
            // readonly
        }

        @Override
        public void deleteDocuments(Query q) throws IOException {
            // readonly
        }

        @Override
        public IndexReader createReader() throws IOException {
            // Each call opens a new reader on the last commit in the directory, so changes
            // committed by another writer become visible on the next search.
            final DirectoryReader reader = DirectoryReader.open(this.directory);
            return UninvertingReader.wrap(reader, this.uninvertingMapping);
        }

        @Override
        public void safeRollback() {
            // readonly
        }
    }
}
