/*
 * Database-backed data provider factory. Besides the base lifecycle it adds initWithoutIndex,
 * which takes the same arguments as init but declares only SQLException. It also gives access to a
 * database connection, the index repository, the metadata provider, the attachment folder, the
 * persistence layer and the issue table.
 */
package com.garnolor.epp.core.data;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.epp.context.IEppDatabaseSupport;
import com.garnolor.epp.core.data.lucene.IIndexRepository;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueTable;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

import java.io.File;
import java.sql.SQLException;

public interface IDbDataProviderFactory extends IDataProviderFactory {
    void initWithoutIndex(File eppWorkDir, IMdProvider metadataProvider, ILogger logger, IEppDatabaseSupport dbSupport) throws SQLException;

    IConnection locateConnection() throws Exception;

    IIndexRepository getIndexRepository();

    IMdProvider getMdProvider();

    File getAttachmentStorageFolder();

    IRdmPersistenceLayer getPersistenceLayer();

    DbIssueTable getTable();
}
