package com.garnolor.epp.core.operations.maintenance;

import com.garnolor.epp.core.operations.IOperation;

/**
 * Specialized operation different operations used for maintenance/administration of the system.
 */
public interface IMaintenanceOperation extends IOperation {

	/**
	 * Returns indication whether user explicitly confirm this action to be run.
	 * @return Indication whether operation runs on confirmation.
	 */
	boolean requiresExplicitConfirmation();

}
