/*
 * Builds the application-wide services from an XML config file. It reads the file into a
 * ConfigBean, checks the required entries, and combines the metadata and message file names with
 * the config file's folder. It then wires the workflow engine, metadata provider, data provider
 * factory, task executor, result storage and auth manager. Construction only configures: start()
 * must be called to run the executor and open the factory, and dispose() shuts them down.
 * createInstanceContext() gives each instance its own data provider from the shared factory, built
 * with the shared auth manager.
 */
package com.garnolor.epp.context;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.epp.core.ConfigBean;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IDataProviderFactory;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.MdProvider;
import com.garnolor.epp.core.messages.IMessages;
import com.garnolor.epp.core.messages.Messages;
import com.garnolor.epp.core.operations.ITaskExecutor;
import com.garnolor.epp.core.operations.TaskExecutor;
import com.garnolor.epp.core.workflow.IWfConfig;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;
import java.io.FileInputStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;

public class EppApplicationContext implements IEppApplicationContext {

	private File mdFile;
	private File msgsFile;
	private IWfConfig workflowEngine;
	private File baseDir;
	private String appName;
	private IDataProviderFactory dataProviderFactory;
	private IMdProvider mdProvider;
	private TaskExecutor taskExecutor;
	private IEppGlobalAppSettings globalAppSettings;
	private IOperationResultStorage opResultStorage;
	private final ILogger logger;
	private IAuthManager authManager;
	private IMessages messages;

	/**
	 * Default variant resolves data sources through JNDI. A missing initial context, a failed
	 * lookup or a null result each become an IllegalStateException naming the JNDI name.
	 */
	public EppApplicationContext(File configFile, final ILogger logger) throws Exception {
		this(configFile, logger, jndiName -> {
			DataSource ds;
			try {
				InitialContext ic = new InitialContext();
				ds = (DataSource) ic.lookup(jndiName);
			} catch (NoInitialContextException e) {
				throw new IllegalStateException("No JNDI initial context found for locating '" + jndiName + "'");
			} catch (NamingException e) {
				throw new IllegalStateException("JNDI lookup failed for '" + jndiName + "'");
			}
			if (ds == null) {
				throw new IllegalStateException("JNDI lookup failed for '" + jndiName + "'");
			}
			return DataSourceImpl.create(ds, null, null);

		});
	}

	/**
	 * The logger is stored before configure runs because configure hands it to the data provider
	 * factory.
	 */
	public EppApplicationContext(File configFile, final ILogger logger, IEppDatabaseSupport databaseSupport)
			throws Exception {
		this.logger = logger;
		configure(databaseSupport, configFile);
	}

	private void configure(IEppDatabaseSupport databaseSupport, File configFile) throws Exception {

		// Fails for a missing path and for a directory, before any parsing.
		if (!configFile.isFile()) {
			throw new IllegalStateException("Cannot read Config file '" + configFile.getName() + "'");
		}

		ConfigBean cb = new ConfigBean();
		try {

			// Any parse or bean-mapping error is rethrown as a RuntimeException that carries the
			// config file name and the cause.
			BeanUtil.setUpBean(cb, XmlDomUtil.createRootElementFromStream(new FileInputStream(configFile)));
		} catch (Throwable t) {
			throw new RuntimeException("Failed to read " + configFile.getName() + ": " + t, t);
		}

		AssertUtil.assertNotNull(cb.getDataProvider(), "No dataProvider specified!");
		AssertUtil.assertNotNull(cb.getMetadataProvider().getFile(), "No file specified for metadataProvider!");
		AssertUtil.assertNotNull(cb.getWorkflowEngine(), "No workflow engine specified!");
		AssertUtil.assertNotNull(cb.getAuthFactory(), "No authentication config specified!");
		AssertUtil.assertNotNull(cb.getMessages().getFile(),
				"Unsupported version of config.xml: definition of message file location is missing.");

		// Folder of the config file. The metadata file, the message file and auth paths are all
		// combined with it, so relative names in the config are taken relative to the config file.
		baseDir = configFile.getAbsoluteFile().getParentFile();

		// Configured before the metadata provider, which needs the workflow engine.
		workflowEngine = cb.getWorkflowEngine().configure(baseDir);

		mdFile = FilesystemUtils.combineFileNames(baseDir, cb.getMetadataProvider().getFile());
		msgsFile = FilesystemUtils.combineFileNames(baseDir, cb.getMessages().getFile());

		messages = new Messages(msgsFile);
		mdProvider = new MdProvider(mdFile, workflowEngine);

		dataProviderFactory = cb.getDataProvider();
		// Must follow metadata provider creation, since init receives it together with the logger
		// and the database support.
		dataProviderFactory.init(baseDir, mdProvider, logger, databaseSupport);
		globalAppSettings = cb.getGlobalSettings();
		// The executor gets this context but is not started until start().
		taskExecutor = new TaskExecutor(this);
		opResultStorage = new OperationResultStorage();
		appName = cb.getAppName();

		// The auth factory receives a resolver for paths relative to baseDir and a function that
		// decrypts configured strings.
		authManager = cb.getAuthFactory().createManager(this::resolveFile, SymmetricSecureUtils::decryptString);
	}

	private File resolveFile(String path) {
		return FilesystemUtils.combineFileNames(baseDir, path);
	}

	/**
	 * Executor first, then the data provider factory.
	 */
	public void start() throws Exception {
		taskExecutor.start();
		dataProviderFactory.open();
	}

	@Override
	public IEppGlobalAppSettings getGlobalAppSettings() {
		return this.globalAppSettings;
	}

	@Override
	public IOperationResultStorage getOperationResultStorage() {
		return this.opResultStorage;
	}

	@Override
	public EppInstanceContext createInstanceContext() throws Exception {
		IDataProvider provider = dataProviderFactory.createProvider(authManager);
		return new EppInstanceContext(this, provider);
	}

	public IWfConfig getWorkflowEngine() {
		return workflowEngine;
	}

	/**
	 * Stops the executor before disposing the factory, then closes the auth manager last.
	 */
	public void dispose() throws Exception {
		taskExecutor.stop();
		dataProviderFactory.dispose();
		authManager.close();
	}

	@Override
	public ITaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public ILogger getLogger() {
		return logger;
	}

	@Override
	public IAuthManager getAuthManager() {
		return authManager;
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public IMessages getMessages() {
		return messages;
	}

}
