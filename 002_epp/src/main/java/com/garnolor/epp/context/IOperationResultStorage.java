package com.garnolor.epp.context;

import com.garnolor.epp.core.operations.IIntegrityOperation;

/**
 * Storage for operation run results.
 *  
 */
public interface IOperationResultStorage {

	/**
	 * Stores result of operation under given <code>operationId</code> key.
	 * 
	 * @param operationId - Unique identifier of the result - {@link String}
	 * @param result  - Result of operation run - {@link IIntegrityOperation.OperationRunResult}
	 * 
	 */
	void saveResult(String operationId, IIntegrityOperation.OperationRunResult result);

	/**
	 * Gets result of last operation run with given <code>operationId</code>
	 * 
	 * @param operationId - Unique identifier of the result - {@link String}
	 * @return - Last operation run result
	 */
	IIntegrityOperation.OperationRunResult getLastResult(String operationId);

	/**
	 * Deletes result of an operation run with given <code>operationId</code>
	 * 
	 * @param operationId - Unique identifier of the result - {@link String}
	 */
	void deleteResult(String operationId);

}
