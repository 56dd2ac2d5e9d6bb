package com.garnolor.epp.context;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.messages.IMessages;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.ITaskExecutor;
import com.garnolor.epp.core.workflow.IWfConfig;
import com.garnolor.lib.authclient.core.IAuthManager;

/**
 * Class holding runtime state of an application instance, built around a data
 * provider and the shared {@link EppApplicationContext}.
 * <p>
 * To create new instance of {@link EppInstanceContext} use a factory method
 * {@link EppApplicationContext#createInstanceContext()}
 */
public class EppInstanceContext {

	private final IDataProvider dataProvider;
	private final EppApplicationContext appContext;

	/**
	 * 
	 * @param appContext    - Instance of {@link EppApplicationContext}
	 * @param dataProvider - Instance of {@link IDataProvider}
	 */
	public EppInstanceContext(EppApplicationContext appContext, IDataProvider dataProvider) {
		this.dataProvider = dataProvider;
		this.appContext = appContext;
	}

	public IDataProvider getDataProvider() {
		return dataProvider;
	}

	/**
	 * Disposes only this instance's data provider and leaves the shared application context
	 * running.
	 */
	public void dispose() throws Exception {
		dataProvider.dispose();
	}

	/**
	 * 
	 * @return Workflow engine - {@link IWfConfig}
	 */
	public IWfConfig getWfEngine() {
		return appContext.getWorkflowEngine();
	}

	public ITaskExecutor getTaskExecutor() {
		return appContext.getTaskExecutor();
	}

	/**
	 * 
	 * @return Global settings - {@link IEppGlobalAppSettings}
	 */
	public IEppGlobalAppSettings getGlobalSettings() {
		return appContext.getGlobalAppSettings();
	}

	/**
	 * Stores result of operation under given operationId key in map 
	 *        of operation results -{@link IOperationResultStorage}
	 * 
	 * @param operationId - Unique identifier of the result - {@link String}
	 * @param result      - Result of operation run - {@link IIntegrityOperation.OperationRunResult}
	 */
	public void saveOperationResult(String operationId, IIntegrityOperation.OperationRunResult result) {
		// The storage is shared by all instances, so the same operationId saved from another
		// instance overwrites this result.
		appContext.getOperationResultStorage().saveResult(operationId, result);
	}

	/**
	 * Gets result of last operation run with given <code>operationId</code>
	 * 
	 * @param operationId - Unique identifier of the result - {@link String}
	 * @return - Last operation run result - {@link IIntegrityOperation.OperationRunResult}
	 */
	public IIntegrityOperation.OperationRunResult getLastOperationResult(String operationId) {
		// With the storage built by EppApplicationContext, this returns null when nothing was
		// saved under operationId.
		return appContext.getOperationResultStorage().getLastResult(operationId);
	}

	public ILogger getLogger() {
		return appContext.getLogger();
	}

	public IAuthManager getAuthManager() {
		return appContext.getAuthManager();
	}
	
	public String getAppName() {
		return appContext.getAppName();
	}
	
	public IMessages getMessages() {
		return appContext.getMessages();
	}
}
