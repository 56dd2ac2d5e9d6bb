/*
 * Walks the stored issue data records in write order and pairs each with the existing issue whose
 * match entry carries that record's position, or with no issue when nothing matched. It keeps one
 * pending match entry and a running record index. It advances to the next entry only when the
 * current one is consumed, so match entries must arrive in ascending index order.
 */
package com.garnolor.epp.internal.importer.data;

import com.garnolor.dqc.commons.iterables.AbstractDisposableIterable;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.md.importer.IIssueData;

import java.io.IOException;
import java.util.Iterator;

/**
 * An iterable that matches issues with their respective data objects.
 */
public class MatchingIssueIterable extends AbstractDisposableIterable<IssueDataPair> {
    private final IDisposableIterable<IIssueInList.IssueEntry> matchedIssues;
    private final Iterator<IIssueInList.IssueEntry> issuesIterator;
    private final IObjectStore<IIssueData> dataStore;

    private long issueIndex = -1;
    private IIssue issue;
    /**
     * Starts at -1 so the first record read gets index 0.
     */
    private long index = -1;

    public MatchingIssueIterable(IDisposableIterable<IIssueInList.IssueEntry> matchedIssues, IObjectStore<IIssueData> dataStore) {
        this.matchedIssues = matchedIssues;
        this.issuesIterator = matchedIssues.iterator();
        this.dataStore = dataStore;
        // Preloads the first match entry so loadNextItem can compare indices straight away.
        loadIssueEntry();
    }

    private void loadIssueEntry() {
        if (!this.issuesIterator.hasNext()) {
            // A null issue marks the match entries as exhausted.
            this.issue = null;
        } else {
            IIssueInList.IssueEntry pair = this.issuesIterator.next();
            this.issueIndex = pair.getIndex();
            this.issue = pair.getIssue();
        }
    }

    @Override
    protected IssueDataPair loadNextItem() {
        IssueDataImpl data;
        try {
            // The store must hold IssueDataImpl objects; other IIssueData types fail this cast.
            data = (IssueDataImpl) dataStore.read();
        } catch (IOException e) {
            throw new WrappingRuntimeException("Failed to load a record from the store: " + e.toString(), e);
        }

        if (data == null) {
            // A pending match entry when the records run out means there are more matches than
            // stored records, which throws.
            if (this.issue != null) {
                throw new IllegalStateException("DB InList call returned more items than was stored.");
            }
            return null;
        }

        ++index;

        IssueDataPair pair;
        // Example: entries at indices 0 and 2 give record 0 its issue, record 1 none, and record 2
        // its issue.
        if (this.issue != null && this.issueIndex == this.index) {
            pair = new IssueDataPair(data, this.issue);
            loadIssueEntry();
        } else {
            pair = new IssueDataPair(data, null);
        }
        return pair;
    }

    public void dispose() throws Exception {
        // Only the match entries are released; TempIssueDataStorage.dispose closes the data store.
        this.matchedIssues.dispose();
    }
}
