package com.garnolor.epp.context;

import com.garnolor.epp.core.messages.IMessages;
import com.garnolor.epp.core.operations.ITaskExecutor;
import com.garnolor.lib.authclient.core.IAuthManager;

/**
 * A holder for all nessesary configuration and services required for correct
 * run of EPP.
 * 
 * @see EppInstanceContext instances for runtime state of integrity operations.
 */
public interface IEppApplicationContext {

	/**
	 * Returns service for asynchronous execution of integrity operations.
	 */
	ITaskExecutor getTaskExecutor();

	/**
	 * One storage serves all instance contexts created from this application context.
	 */
	IOperationResultStorage getOperationResultStorage();

	/**
	 * Creates new instance of {@link EppInstanceContext}.
	 * 
	 * @throws Exception
	 *             when the underlying data provider could not be created
	 *             with the {@link IAuthManager}
	 */
	EppInstanceContext createInstanceContext() throws Exception;

	IAuthManager getAuthManager();

	String getAppName();

	IEppGlobalAppSettings getGlobalAppSettings();

	IMessages getMessages();
}
