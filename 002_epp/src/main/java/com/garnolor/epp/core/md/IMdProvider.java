package com.garnolor.epp.core.md;

import com.garnolor.epp.core.common.ISecuredObject;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.workflow.IWfConfig;

import java.util.List;
import java.util.Set;

/**
 * Read access to the loaded metadata: issue types, message mappings, systems, entities, custom
 * attributes, permissions and the workflow configuration.
 */
public interface IMdProvider {

	/**
	 * Returns the issue type with the given id, or null when there is none.
	 */
	IIssueType getIssueMetadata(String typeId);

	Set<String> getIssueTypesIds();

	/**
	 * Returns the message mapped to the key; null for an unknown key and for an ignored one.
	 */
	Message getMessageFor(String key);

	/**
	 * True for every mapped key, including the ignored ones.
	 */
	boolean isMessageKnown(String key);

	/**
	 * Returns a key mapped to an equal message, or null when there is none.
	 */
	String getMessageKey(Message message);

	List<String> getAllEntities();

	List<String> getAllSystems();

	ISecuredObject getGlobalPermissions();

	String[] getRoles();

	IWfConfig getWorkflowEngine();

	List<CustomAttributeDefinitionMd> getCustomAttributesDefinitions();

	/**
	 * Returns the definition with the given name, or null when there is none.
	 */
	CustomAttributeDefinitionMd getCustomAttributeDefinition(String attributeName);

	NavigatorConfiguration getNavigatorConfiguration();
}
