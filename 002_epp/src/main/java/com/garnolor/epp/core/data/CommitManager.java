package com.garnolor.epp.core.data;

/**
 * This class decides when to call commit on {@link IDataProvider}, so that a series of saves or updates is not committed on every call.
 * Example of using:
 * <pre>
 *  // CommitManager use {@link IDataProvider#DEFAULT_COMMIT_SIZE} as commit size.
 *  CommitManager commitManager = new CommitManager(dataProvider);
 *  for (int i = 0; i < issues.size(); i++) {
 *      // save or update data on dataProvider
 *      // maybeCommit call commit on dataProvider only if counter of maybeCommit call is dividable by commitSize
 *      commitManager.maybeCommit();
 *  }
 *  dataProvider.commit(); // this make sure to commit everything on data provider at end of process
 * </pre>
 *
 * <p>
 * Commit manager doesn't force you to commit data, the final commit has to be called on the data provider.
 * </p>
 * <p>
 * This manager separates the responsibility of committing data from the save/update process on dataProvider. Commit manager
 * counts the calls and commits in the correct moment.
 * </p>
 */
public class CommitManager {

    private final IDataProvider dataProvider;
    private final int commitSize;
    /**
     * Counts maybeCommit calls since construction. It is never reset, so commits fall on every
     * commitSize-th call overall.
     */
    private int counter = 0;

    /**
     * Create CommitManager with specific data provider
     *
     * @param provider
     *            - data provider for CommitManager, CommitManager use {@link IDataProvider#DEFAULT_COMMIT_SIZE} as commit size
     */
    public CommitManager(IDataProvider provider) {
        this(provider, IDataProvider.DEFAULT_COMMIT_SIZE);
    }

    /**
     * Create CommitManager with specific data provider and specific commit size.
     *
     * @param provider
     *            - data provider for CommitManager
     * @param commitSize
     *            - size when dataProvider should be commited
     */
    private CommitManager(IDataProvider provider, int commitSize) {
        this.commitSize = commitSize;
        this.dataProvider = provider;
    }

    /**
     * Check if data provide should be commited and if so commit it.
     */
    public void maybeCommit() throws Exception {
        // With a commit size of 100, calls 100, 200 and 300 commit. A commit size of 0, possible
        // through the eppCommitSize system property, makes the modulo throw ArithmeticException.
        if (++counter % commitSize == 0) {
            dataProvider.commit();
        }
    }

}
