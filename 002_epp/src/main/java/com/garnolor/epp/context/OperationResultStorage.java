/*
 * Keeps only the latest result for each operation id in a HashMap. Saving under an existing id
 * replaces the earlier result, and an unknown or deleted id yields null.
 */
package com.garnolor.epp.context;

import com.garnolor.epp.core.operations.IIntegrityOperation;

import java.util.HashMap;
import java.util.Map;

public class OperationResultStorage implements IOperationResultStorage {

	private final Map<String, IIntegrityOperation.OperationRunResult> map = new HashMap<String, IIntegrityOperation.OperationRunResult>();
	
	@Override
	public IIntegrityOperation.OperationRunResult getLastResult(String operationId) {
		return map.get(operationId);

	}

	@Override
	public void saveResult(String operationId, IIntegrityOperation.OperationRunResult result) {
		map.put(operationId, result);

	}

	@Override
	public void deleteResult(String operationId) {
		map.remove(operationId);
		
	}

}
