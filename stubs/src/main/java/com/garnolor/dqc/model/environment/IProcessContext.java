// Stand-in for the plan engine's process context (com.garnolor.dqc.model.environment.IProcessContext).
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;

/**
 * Services of the running plan: error processing, the file system and the model context.
 */
public interface IProcessContext {
	IErrorProcessingSupport getErrorProcessingSupport();

	IFileSystem getFileSystem();

	IModelContext getModelContext();

	interface IErrorProcessingSupport {
		/**
		 * Stops the whole plan: the error (message key, detail text, arguments of the message) is
		 * reported and the process starts exiting.
		 */
		void abortExecution(RuntimeErrorSeverity sev, String msgKey, String detail, Object[] args);

		/**
		 * Reports an error (its text and message key); the plan goes on.
		 */
		void reportError(RuntimeErrorSeverity sev, String message, String msgKey);

		/**
		 * True once the process is shutting down; steps should stop as soon as they can.
		 */
		boolean isExiting();
	}

	interface IFileSystem {
		ITemporaryFileProvider getTemporaryFileProvider();
	}

	interface IModelContext {
		/**
		 * The support of that type contributed to the host, or null.
		 */
		<T> T getContributedSupport(Class<T> type);
	}
}
