/*
 * Sets up database storage for issues and hands out IDataProvider instances bound to it. init
 * first runs baseInit, which gets the data source by JNDI name, makes the attachment folder,
 * creates missing tables and sequences, and builds the persistence layer and issue table. It then
 * picks a Lucene index repository and, if that repository is writable, checks it against the
 * database and reindexes when they differ. initWithoutIndex does the same database setup but uses
 * a dummy repository. After either one, open and dispose open and close the repository, and
 * createProvider pairs a new transactional connection with the shared repository, metadata,
 * folder, persistence layer and table. The JNDI name, folder names and index flags are read during
 * init, so their setters take effect only when called before it.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.atc.WrappedSqlException;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Sequence;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.epp.context.IEppDatabaseSupport;
import com.garnolor.epp.core.attributes.ICustomAttributeType;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IDbDataProviderFactory;
import com.garnolor.epp.core.data.lucene.DummyIndexRepository;
import com.garnolor.epp.core.data.lucene.IIndexRepository;
import com.garnolor.epp.core.data.lucene.IndexRepository;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;
import com.garnolor.epp.core.data.lucene.repository.plain.PlainIndexRepository;
import com.garnolor.epp.core.data.lucene.repository.transforming.DefaultDataTransformer;
import com.garnolor.epp.core.data.lucene.repository.transforming.TransformingIndexRepository;
import com.garnolor.epp.core.md.CustomAttributeDefinitionMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.internal.core.data.db.dao.DbIssueTable;
import com.garnolor.epp.internal.core.data.db.dao.DbTableFactory;
import com.garnolor.epp.internal.core.data.db.dao.IssueDao;
import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmDataSource;
import com.garnolor.rdm.dblayer.register.TablesDbRegister;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;

import org.apache.lucene.document.Field;

public class DbDataProviderFactory implements IDbDataProviderFactory {

	/**
	 * Fields with Store.NO can be searched but their values cannot be read back from the index; of
	 * the system fields only id is stored.
	 */
	private static final Field.Store INDEX_STORE_VALUE = Field.Store.NO;
	/** Information about system fields which are supposed to be added to Lucene index */ 
	public static final Map<String, RepoFieldInfo> systemIndexFieldsMap = new LinkedHashMap<String, RepoFieldInfo>();
	static {
		// Because the map is a LinkedHashMap, calculateRepositoryFields lists the system fields in
		// this order, ahead of any custom attributes. id is the only entry with
		// FieldPresenceMode.ID.
		systemIndexFieldsMap.put("id", new RepoFieldInfo("id", IndexRepository.LuceneFieldDataType.LONG, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.ID, Field.Store.YES));
		// type, instanceId and master_status are OPTIONAL; every entry from status down to
		// creationDate is REQUIRED.
		systemIndexFieldsMap.put("type", new RepoFieldInfo("type", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.TERM, IndexRepository.FieldPresenceMode.OPTIONAL, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("instanceId", new RepoFieldInfo("instanceId", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.TERM, IndexRepository.FieldPresenceMode.OPTIONAL, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("master_status", new RepoFieldInfo("master_status", IndexRepository.LuceneFieldDataType.LONG, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.OPTIONAL, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("status", new RepoFieldInfo("status", IndexRepository.LuceneFieldDataType.LONG, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("assignee", new RepoFieldInfo("assignee", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.STRING, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("author", new RepoFieldInfo("author", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.STRING, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("severity", new RepoFieldInfo("severity", IndexRepository.LuceneFieldDataType.INT, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("system", new RepoFieldInfo("system", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.TERM, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("entity", new RepoFieldInfo("entity", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.TERM, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("score", new RepoFieldInfo("score", IndexRepository.LuceneFieldDataType.DOUBLE, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("records", new RepoFieldInfo("records", IndexRepository.LuceneFieldDataType.INT, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("label", new RepoFieldInfo("label", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.STRING, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("description", new RepoFieldInfo("description", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.STRING, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("lastChange", new RepoFieldInfo("lastChange", IndexRepository.LuceneFieldDataType.LONG, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
		systemIndexFieldsMap.put("creationDate", new RepoFieldInfo("creationDate", IndexRepository.LuceneFieldDataType.LONG, EppDataLookupType.INTEGER, IndexRepository.FieldPresenceMode.REQUIRED, INDEX_STORE_VALUE));
	}

	/**
	 * baseInit passes this name to databaseSupport.createDataSource, and ensureDataSource looks it
	 * up directly in the JNDI context.
	 */
	private String jndiName = "java:comp/env/jdbc/AppDS";
	private String driverClass;
	private String url;
	/** User to login to JDBC */
	private String user;
	/** DB password */
	private String password;
	/**
	 * Combined with the context folder in prepareAttachmentFolder; changing it after baseInit has
	 * no effect.
	 */
	private String attachmentFolder = "attachments";
	/**
	 * Combined with the context folder in prepareIndexRepository; initWithoutIndex never reads it.
	 */
	private String indexPath = "indexes";
	/** If true, the index should be encrypted on filesystem */
	private boolean encryptIndex = false;
	/** If true, index should open in read-only mode */
	private boolean indexReadOnly = false;
	/** Used metadata provider */
	private IMdProvider mdProvider;
	/** Folder to storese attachment to Issues */
	private File attachmentStorageFolder;
	/** Generator of JDBC connections */
	private IDataSource dataSource;
	/**
	 * The plain JDBC form of dataSource, taken with getAdapter in baseInit; it feeds the RDM data
	 * source and locateSourceConnection.
	 */
	private DataSource source;
	/**
	 * Built in baseInit and passed unchanged to every provider that createProvider makes.
	 */
	private IRdmPersistenceLayer persistenceLayer;
	private DbIssueTable tableOfIssues;
	/**
	 * Null until init or initWithoutIndex. prepareIndexRepository refuses to run once it is set,
	 * so calling init a second time on the same instance throws IllegalStateException.
	 */
	private IIndexRepository indexRepository;
	private ILogger logger;
	
	@Override
	public IDataProvider createProvider(final IAuthManager authManager) throws Exception {
		// The connection is taken first. If the provider constructor throws, ok stays false and
		// finally closes the connection. On success it stays open and belongs to the returned
		// provider.
		IConnection conn = locateConnection();
		boolean ok = false;
		try {
			// authManager can be null; checkIndexConsistency passes null for its internal
			// provider.
			DbIssueDataProvider ret = new DbIssueDataProvider(conn, indexRepository, mdProvider, attachmentStorageFolder, authManager, persistenceLayer, tableOfIssues);
			ok = true;
			return ret;
		} finally {
			if (!ok) {
				conn.safeClose();
			}
		}
	}
	
	@Override
	public void init(File contextFolder, IMdProvider mdProvider, ILogger logger, IEppDatabaseSupport databaseSupport) throws Exception {
		// Order matters: baseInit sets mdProvider and logger and creates the tables and
		// persistence layer, and the consistency check needs all of them plus the repository.
		baseInit(contextFolder, mdProvider, logger, databaseSupport);
		prepareIndexRepository(contextFolder, mdProvider);

		// A read-only repository skips the check, so it is never reindexed at startup.
		if (!indexRepository.isReadOnly()) {
			checkIndexConsistency();
		}
		
	}
	
	@Override
	public IRdmPersistenceLayer getPersistenceLayer() {
		return persistenceLayer;
	}
	
	@Override
	public DbIssueTable getTable() {
		return tableOfIssues;
	}
	
	@Override
	public void initWithoutIndex(File contextFolder, IMdProvider mdProvider, ILogger logger, IEppDatabaseSupport databaseSupport) throws SQLException {
		// SQL errors from baseInit propagate, so the factory never goes on without its tables.
		try {
			baseInit(contextFolder, mdProvider, logger, databaseSupport);
		} catch (RdmSqlException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		}
		
		// Set once baseInit succeeded, so open and dispose always find a repository.
		this.indexRepository = new DummyIndexRepository();
	}
	
	/**
	 * Each step needs the one before it: the data source must exist before ensureTablesCreated and
	 * getAdapter use it, and the persistence layer must exist before issueTableCreate. When called
	 * on its own it leaves indexRepository unset.
	 */
	public void baseInit(File contextFolder, IMdProvider mdProvider, ILogger logger, IEppDatabaseSupport databaseSupport) throws SQLException{
		this.mdProvider = mdProvider;
		// The logger is set before ensureTablesCreated, which logs each sequence whose creation
		// fails.
		this.logger = logger;

		dataSource = databaseSupport.createDataSource(jndiName);
		prepareAttachmentFolder(contextFolder);
		
		ensureTablesCreated();
		
		// Unwraps a javax.sql.DataSource because the RDM data source and TablesDbRegister take
		// plain JDBC types.
		source = (DataSource) dataSource.getAdapter(DataSource.class);
		

		RdmDataSource rdmDataSource = new RdmDataSource(source, new TablesDbRegister(source));
		persistenceLayer = rdmDataSource.createPersistenceLayer(logger);
		
		issueTableCreate();
	}
	
	public void issueTableCreate() throws SQLException{
		
		// Needs persistenceLayer from baseInit. The issue table object is built first and then its
		// physical table is passed to ensureExistingTable.
		tableOfIssues = new DbIssueTable(persistenceLayer, IssueDao.TABLE_NAME);
		persistenceLayer.ensureExistingTable(tableOfIssues.getPhysicalTable());
	}
	@Override
	public void open() throws Exception {
		// Only works after init or initWithoutIndex, because indexRepository is null before either
		// runs.
		indexRepository.open();
	}

	@Override
	public void dispose() throws Exception {
		indexRepository.close();
	}
	
	private void prepareIndexRepository(File contextFolder, IMdProvider mdProvider) {
		// A missing folder is created. A path that exists but is not a directory, or that mkdirs
		// could not create, ends in IllegalStateException.
		File indexStorageFolder = FilesystemUtils.combineFileNames(contextFolder, indexPath);
		if (!indexStorageFolder.exists()) {
			indexStorageFolder.mkdirs();
		}
		if (!indexStorageFolder.isDirectory()) {
			throw new IllegalStateException(indexStorageFolder.getAbsolutePath() + " is not a directory");
		}
		if (indexRepository != null) {
			throw new IllegalStateException("Index repository is already open!");
		}
		// If there are no custom attribute definitions, a dummy repository is used and the
		// computed fields are not used. Otherwise encryptIndex chooses the transforming repository
		// with DefaultDataTransformer over the plain one, and both receive indexReadOnly.
		Collection<RepoFieldInfo> fields = calculateRepositoryFields(mdProvider);
		if (mdProvider.getCustomAttributesDefinitions().isEmpty()) {
			indexRepository = new DummyIndexRepository();
		} else if (encryptIndex) {
			indexRepository = new TransformingIndexRepository(fields, indexStorageFolder, new DefaultDataTransformer(), indexReadOnly);
		} else {
			indexRepository = new PlainIndexRepository(fields, indexStorageFolder, indexReadOnly);
		}
	}

	/**
	 * Opens the index, builds a provider with no auth manager and asks it for an inconsistency
	 * report; null means consistent, anything else leads to a full reindex. The finally always
	 * closes the repository, so open() must be called again before normal use.
	 */
	private void checkIndexConsistency() throws Exception {
		DbIssueDataProvider provider = null;
		try {
			indexRepository.open();
			// create the main data provider
			provider = (DbIssueDataProvider) createProvider(null);
			// progress monitor
			IProgressMonitor progressMonitor = new LaunchingProgressMonitor(logger);
			logger.info("Checking lucene index.");
			String indexInconsistency = provider.checkDataIndex(progressMonitor);
			if (indexInconsistency == null) {
				logger.info("Lucene index is OK.");
			} else {
				logger.warn("Problems found in lucene index: " + indexInconsistency);
				// The count returned by reindexIssues is logged as the number of problems
				// corrected.
				long cnt = provider.reindexIssues(progressMonitor, "reindexIssues");
				logger.info("Lucene reindexed, " + cnt + " problems corrected.");
			}
		} finally {
			// A failure in either cleanup step is swallowed, so the second step still runs and any
			// exception from the check itself is the one that propagates.
			try {
				provider.dispose();
			} catch (Throwable e) {
				/* ignore */
			}
			try {
				indexRepository.close();
			} catch (Throwable e) {
				/* ignore */
			}
		}
	}

	private void prepareAttachmentFolder(File contextFolder) {
		attachmentStorageFolder = FilesystemUtils.combineFileNames(contextFolder, attachmentFolder);
		// mkdirs runs only when the path is not already a directory. The second check catches both
		// a failed mkdirs and a path taken by a plain file.
		if (!attachmentStorageFolder.isDirectory()) {
			attachmentStorageFolder.mkdirs();
		}
		if (!attachmentStorageFolder.isDirectory()) {
			throw new IllegalStateException(attachmentStorageFolder + " is not a directory");
		}
	}

	/**
	 * Returns true if the field name is system field name and should be stored with the Lucene index. False otherwise.
	 */
	public static boolean isSystemFieldName(String field) {
		// An exact key lookup, so "_roleString_" is not a system field here; it is added only in
		// calculateRepositoryFields.
		return systemIndexFieldsMap.containsKey(field);
	}

	/**
	 * Returns information about system field indexing status.
	 */
	public static RepoFieldInfo getSystemFieldIndexInfo(String field) {
		// Returns null for any name that is not a system field.
		return systemIndexFieldsMap.get(field);
	}

	/**
	 * Calculates fields. Includes both default fields and custom attribute fields.
	 */
	private Collection<RepoFieldInfo> calculateRepositoryFields(IMdProvider mdProvider) {
		// Result order is the system fields, then "_roleString_", then the custom attributes in
		// the order the metadata provider gives them.
		List<RepoFieldInfo> out = new ArrayList<RepoFieldInfo>();
		out.addAll(systemIndexFieldsMap.values());
		out.add(new RepoFieldInfo("_roleString_", IndexRepository.LuceneFieldDataType.STRING,
				EppDataLookupType.STRING, IndexRepository.FieldPresenceMode.OPTIONAL, INDEX_STORE_VALUE));
		for(CustomAttributeDefinitionMd cattr: mdProvider.getCustomAttributesDefinitions()) {
			IndexRepository.LuceneFieldDataType fieldType = null;
			ICustomAttributeType att = cattr.getAttributeType();
			Class<?> dataType = att.getDataType();
			// Integer and BigInteger map to INT, Float, Double and BigDecimal to DOUBLE, and
			// String to STRING. Any other type stops init; for example Long.class throws
			// "Unsupported datatype java.lang.Long for Lucene index".
			if (dataType == Integer.class || dataType == BigInteger.class) {
				fieldType = IndexRepository.LuceneFieldDataType.INT;
			} else if (dataType == Float.class || dataType == Double.class || dataType == BigDecimal.class) {
				fieldType = IndexRepository.LuceneFieldDataType.DOUBLE;
			} else if (dataType == String.class) {
				fieldType = IndexRepository.LuceneFieldDataType.STRING;
			} else {
				throw new IllegalStateException("Unsupported datatype " + dataType.getName() + " for Lucene index");
			}
			// Custom attributes are always OPTIONAL and unstored, and their lookup type comes from
			// the attribute type.
			out.add(new RepoFieldInfo(cattr.getName(), fieldType,
					att.getLookupType(), IndexRepository.FieldPresenceMode.OPTIONAL, INDEX_STORE_VALUE));
		}
		return out;
	}

	public Connection locateSourceConnection() throws SQLException{
		
		// A plain JDBC connection separate from the transactional IConnection; the caller has to
		// close it. A null result becomes IllegalStateException instead of being returned.
		Connection con = source.getConnection();
		
				
		
		if(con != null){
			return con;
		}
		
		throw new IllegalStateException("cannot get database connection!");
	}
	
	@Override
	public IConnection locateConnection() throws Exception {
		
		// createProvider relies on this; a null connection becomes IllegalStateException, so
		// callers never receive null.
		IConnection conn = dataSource.getTransactionalConnection();
	
		if(conn != null){
			return conn;
		}
		
		throw new IllegalStateException("cannot get database connection!");
	}
	
	private void ensureTablesCreated() throws SQLException{
		
		// Tables are created only if missing, while every sequence is created unconditionally. Any
		// WrappedSqlException from createSequence is logged as the sequence already existing and
		// setup goes on. Other failures propagate, and the connector is closed in every case.
		Connector connector = Connector.getConnector(dataSource);
		try {
			connector.open(true);
		
			for(Table t: DbTableFactory.getTables()){
				if(!connector.tableExists(t.getName())){
					connector.createTable(t);
				}	
			}
		
			for(Sequence s: DbTableFactory.getSequences()){
				try {
					connector.createSequence(s);
				} catch (WrappedSqlException e) {
					logger.info("Sequence " + s.getName() + " already exists.");
				}
			}
		
		} finally {
			connector.close();
		}
		
	}

	
	/**
	 * Looks the name up directly in the default JNDI context instead of going through the database
	 * support. A missing initial context, any other naming failure and a null lookup result each
	 * become IllegalStateException naming jndiName.
	 */
	protected IDataSource ensureDataSource() throws SQLException {
		DataSource ds;
		try {
			InitialContext ic = new InitialContext();
			ds = (DataSource) ic.lookup(jndiName);
		} catch (NamingException e) {
			if (e instanceof NoInitialContextException) {
				throw new IllegalStateException("No JNDI initial context found for locating '" + jndiName + "'");
			}
			throw new IllegalStateException("JNDI lookup failed for '" + jndiName + "'");
		}
		if (ds == null) {
			throw new IllegalStateException("JNDI lookup failed for '" + jndiName + "'");
		}

		return DataSourceImpl.create(ds, null, null);
	}
	
	/**
	 * Returns jndi name of the data source
	 * @return jndi name
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * Sets jndi name of the data source
	 * @param jndiName jndi name of the data source
	 */
	public void setJndiName(String jndiName) {
		// Read only in baseInit, so changing it after init does not switch the data source.
		this.jndiName = jndiName;
	}

	/**
	 * Gets driver class
	 * @return driver class
	 */
	public String getDriverClass() {
		return driverClass;
	}

	/**
	 * Sets driver class
	 * @param driverClass driver class
	 */
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	/**
	 * Gets db url
	 * @return db url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets db url
	 * @param url db url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets db username
	 * @return db username
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets db username
	 * @param user db username
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Gets db password
	 * @return db password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets db password
	 * @param pass db password
	 */
	public void setPassword(String pass) {
		this.password = pass;
	}

	/**
	 * Gets index path
	 * @return index path
	 */
	public String getIndexPath() {
		return indexPath;
	}

	/**
	 * Sets index path
	 * @param indexPath index path
	 */
	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	/**
	 * Gets attachment folder
	 * @return attachment folder
	 */
	public String getAttachmentFolder() {
		return attachmentFolder;
	}

	/**
	 * Sets attachment folder
	 * @param attachmentFolder attachment folder
	 */
	public void setAttachmentFolder(String attachmentFolder) {
		this.attachmentFolder = attachmentFolder;
	}

	/**
	 * Returns true if the index should be encrypted on filesystem
	 * @return whether or not to encrypt
	 */
	public boolean isEncryptIndex() {
		return encryptIndex;
	}

	/**
	 * Sets whether or not the index should be encrypted on filesystem
	 * @param encryptIndex whether or not to encrypt 
	 */
	public void setEncryptIndex(boolean encryptIndex) {
		// Only takes effect when custom attribute definitions exist; otherwise a dummy repository
		// is built whatever this is set to.
		this.encryptIndex = encryptIndex;
	}

	/**
	 * Gets whether or not index is read only
	 * @return whether or not index is read only
	 */
	public boolean isIndexReadOnly() {
		return indexReadOnly;
	}

	/**
	 * Sets whether or not index should be read only
	 * @param indexReadOnly whether or not index should be read only
	 */
	public void setIndexReadOnly(boolean indexReadOnly) {
		// Passed to the repository constructor in prepareIndexRepository. init skips the
		// consistency check whenever the repository reports itself read-only.
		this.indexReadOnly = indexReadOnly;
	}

	@Override
	public IMdProvider getMdProvider() {
		return mdProvider;
	}

	@Override
	public File getAttachmentStorageFolder() {
		return attachmentStorageFolder;
	}
	
	/**
	 * Returns index repository
	 * @return index repository
	 */
	@Override
	public IIndexRepository getIndexRepository() {
		// Null before init. It is a dummy repository after initWithoutIndex, or when there are no
		// custom attribute definitions.
		return indexRepository;
	}

}
