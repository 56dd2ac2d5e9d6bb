/*
 * Adapts a database data-provider factory to the IDataProviderFactory contract by forwarding init,
 * open and dispose to the injected delegate. createProvider takes a connection, index repository,
 * metadata provider, attachment folder, persistence layer and table from that delegate and builds
 * a DbCacheIssueDataProvider from them. The delegate must be set before any of these calls.
 */
package com.garnolor.epp.mda.db;

import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.epp.context.IEppDatabaseSupport;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IDataProviderFactory;
import com.garnolor.epp.core.data.IDbDataProviderFactory;
import com.garnolor.epp.core.data.lucene.IIndexRepository;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;

public class DbCacheDataProviderFactory implements IDataProviderFactory {

    private IDbDataProviderFactory delegate;

    public void init(final File baseDir, final IMdProvider mdProv, final ILogger logger, final IEppDatabaseSupport databaseSupport)
            throws Exception {
        // Uses the delegate's index-less initialization; createProvider still reads the index
        // repository from the delegate later.
        getDelegate().initWithoutIndex(baseDir, mdProv, logger, databaseSupport);
    }

    public void open() throws Exception {
        getDelegate().open();
    }

    public IDataProvider createProvider(final IAuthManager authManager) throws Exception {
        // Each provider gets its own connection from the delegate, so closing it is this method's
        // job until the provider has been built.
        IConnection conn = this.delegate.locateConnection();
        final IIndexRepository indexRepository = this.delegate.getIndexRepository();
        final IMdProvider mdProvider = this.delegate.getMdProvider();
        final File attachmentStorageFolder = this.delegate.getAttachmentStorageFolder();
        // The flag is set only after the constructor returns. If the constructor throws, the
        // finally block closes the connection so it is not leaked. On success the connection is
        // left open for the returned provider.
        boolean ok = false;
        try {
            final DbCacheIssueDataProvider ret = new DbCacheIssueDataProvider(conn, indexRepository, mdProvider, attachmentStorageFolder, authManager, getDelegate().getPersistenceLayer(),
                    getDelegate().getTable());
            ok = true;
            return ret;
        } finally {
            if (!ok) {
                conn.safeClose();
            }
        }
    }

    public void dispose() throws Exception {
        getDelegate().dispose();
    }

    @Required
    public IDbDataProviderFactory getDelegate() {
        return delegate;
    }

    public void setDelegate(final IDbDataProviderFactory delegate) {
        this.delegate = delegate;
    }
}
