/*
 * Declares a data provider factory's lifecycle: init with a work directory, metadata provider,
 * logger and database support, open, createProvider for a given auth manager, and dispose. Each of
 * these methods may throw.
 */
package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.epp.context.IEppDatabaseSupport;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;

public interface IDataProviderFactory {
    void init(File eppWorkDir, IMdProvider metadataProvider, ILogger logger, IEppDatabaseSupport dbSupport) throws Exception;

    void open() throws Exception;

    IDataProvider createProvider(IAuthManager authManager) throws Exception;

    void dispose() throws Exception;
}
