package com.garnolor.epp.core.md;

import com.garnolor.epp.core.md.exporter.IIssueExportManager;
import com.garnolor.epp.core.md.importer.IIssueCreationManager;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;
import com.garnolor.epp.core.operations.ITaskLogger;
import com.garnolor.epp.core.workflow.IWfWorkflow;

import java.util.Collection;
import java.util.List;

/**
 * Definition of one issue type. The managers are created anew on every call.
 */
public interface IIssueType {

	String getId();

	String getTitle();

	String getEntity();

	/**
	 * Resolves the workflow and the custom attribute references; called once by the MD provider
	 * after all metadata is loaded.
	 */
	void init(IMdProvider mdProvider);

	IWfWorkflow associatedWorkflow();

	UrlAttributeMd[] getUrlAttributes();

	Collection<CustomAttributeMd> getDefinedCustomAttributes();

	/**
	 * Lookup ignores case; null when the type defines no such attribute.
	 */
	CustomAttributeMd getCustomAttributeByName(String name);

	/**
	 * Name of the custom attribute that holds the roles allowed to see an issue, or null.
	 */
	String getRoles();

	Boolean hasValidator();

	IIssueCreationManager getIssueCreator(ITaskLogger logger);

	IIssueExportManager getIssueExportManager();

	IIssueOperationManager getIssueOperationManager();

	/**
	 * Returns the ids of the external services that failed their self test; empty when all work.
	 */
	List<String> validateServices();
}
