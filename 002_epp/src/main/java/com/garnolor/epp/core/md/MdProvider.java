/*
 * Loads issue-tracking metadata from an XML file into an MdBean and turns it into lookup
 * structures: message mappings, sorted system and entity names, issue types by id, custom
 * attribute definitions, the navigator configuration, global permissions and a set of role names.
 * The constructor does all the work, in an order where later steps read what earlier ones built:
 * entities come from issue types, navigator columns are checked against custom attributes, and
 * roles are gathered from both the global permissions and the workflow configuration. Issue types
 * are initialised last with the finished provider. Afterwards the object only answers lookups,
 * mostly through unmodifiable views of its collections.
 */
package com.garnolor.epp.core.md;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.epp.contrib.security.UserIsInRole;
import com.garnolor.epp.core.common.ISecuredObject;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.workflow.IWfCondition;
import com.garnolor.epp.core.workflow.IWfConfig;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;
import com.garnolor.epp.internal.core.md.GlobalPermissions;
import com.garnolor.epp.internal.core.md.beans.CustomAttributeDefinitionBean;
import com.garnolor.epp.internal.core.md.beans.MdBean;
import com.garnolor.epp.internal.core.md.beans.MessageMappingBean;
import com.garnolor.epp.internal.core.md.beans.NavigatorColumnBean;
import com.garnolor.epp.internal.core.md.beans.NavigatorConfigurationBean;
import com.garnolor.epp.internal.core.md.beans.PermissionConstraintsBean;
import com.garnolor.epp.internal.core.md.beans.SystemBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Default {@link IMdProvider} implementation.
 * 
 * 
 */
public class MdProvider implements IMdProvider {

	/**
	 * Names of all configured systems, sorted case-insensitively; a name listed twice in the file
	 * is kept twice.
	 */
	private List<String> systems;

	/**
	 * Distinct entity names taken from the issue types, sorted case-insensitively.
	 */
	private List<String> entities;

	private NavigatorConfiguration navigatorConfiguration;

	/**
	 * Custom attributes by name for lookup; customAttributesList holds the same objects in file
	 * order.
	 */
	private Map<String, CustomAttributeDefinitionMd> customAttributesMap = new HashMap<String, CustomAttributeDefinitionMd>();

	private List<CustomAttributeDefinitionMd> customAttributesList = new ArrayList<CustomAttributeDefinitionMd>();

	private Map<String, IIssueType> issueTypeMap = new HashMap<String, IIssueType>();

	/**
	 * Message key to message; an ignored mapping is stored with a null value, so its key is known
	 * but yields no message.
	 */
	private Map<String, Message> messageMap = new HashMap<String, Message>();

	private GlobalPermissions globalPermissions;

	/**
	 * Distinct role names referenced by UserIsInRole conditions, in no fixed order.
	 */
	private String[] roleNames;

	private final IWfConfig wfConfig;

	/**
	 * Creates new provider.
	 * 
	 * @param source source
	 * @param wfEngine workflows
	 * @throws ReflectionException
	 * @throws SAXException
	 * @throws IOException
	 */
	public MdProvider(File source, IWfConfig wfEngine) throws ReflectionException, SAXException, IOException {
		// Assigned first because parseRoles reads the wfConfig field later in this constructor.
		this.wfConfig = wfEngine;

		if (!source.exists()) {
			throw new IllegalStateException("File '" + source + "' not found");
		}

		MdBean mdBean = new MdBean();

		try (FileInputStream in = new FileInputStream(source)) {
			// The stream is closed after binding, even on failure; the rest of the constructor
			// works only from mdBean.
			BeanUtil.setUpBean(mdBean, XmlDomUtil.createRootElementFromStream(in));
		}

		configureMessages(mdBean);
		configureSystems(mdBean);
		// Issue types must be in issueTypeMap before configureEntities derives entity names from
		// them.
		configureIssues(mdBean, wfEngine);
		configureEntities();
		// Custom attributes must be loaded before configureNavigator, since its column check looks
		// them up by name.
		initializeCustomAttributes(mdBean);
		
		configureNavigator(mdBean);

		globalPermissions = new GlobalPermissions(mdBean.getGlobalPermissions());
		roleNames = parseRoles(mdBean.getGlobalPermissions());

		// Each issue type is initialised only after every lookup structure is filled, so init can
		// query this provider.
		for (IIssueType t : issueTypeMap.values()) {
			t.init(this);
		}
	}

	private void addRoles(Set<String> roles, String strRoles) {
		if (strRoles == null)
			return;
		// Example: " admin, ,user" gives admin and user; pieces for which trimToNull returns null
		// are dropped, and the set absorbs repeats.
		for (String r : StringUtil.split(strRoles, ',')) {
			r = StringUtil.trimToNull(r);
			if (r != null)
				roles.add(r);
		}
	}

	private void parseConstraints(Set<String> roles, Collection<IWfCondition> constraints) {
		for (IWfCondition wfc : constraints) {
			// Only UserIsInRole conditions carry role names; every other condition kind is passed
			// over.
			if (wfc instanceof UserIsInRole) {
				UserIsInRole uiir = (UserIsInRole) wfc;
				addRoles(roles, uiir.getRoles());
			}

		}
	}

	/**
	 * Gathers roles from global permission constraints, from each workflow's security constraints
	 * and from the constraints of every step of every workflow in wfConfig.
	 */
	private String[] parseRoles(PermissionConstraintsBean[] permissionBean) {
		Set<String> roles = new HashSet<String>();
		for (PermissionConstraintsBean b : permissionBean) {
			parseConstraints(roles, Arrays.asList(b.getConditions()));
		}

		for (IWfWorkflow wfl : wfConfig.getAllWorkflows()) {
			parseConstraints(roles, wfl.getSecurityConstraints());

			for (IWfStep s : wfl.getAllSteps()) {
				parseConstraints(roles, s.getSecurityConstraints());
			}
		}
		// The array takes HashSet iteration order, not the order in the file.
		return roles.toArray(new String[roles.size()]);
	}

	/**
	 * Checks whether column with name <code>name</code> is an system column or not.
	 * 
	 * @param name column name
	 * @return Returns true when column name is system one
	 */
	private boolean isSystemColumn(String name) {
		for (String sysName : IIssue.ALL_ATTR_KEYS) {
			if (sysName.equals(name)) {
				return true;
			}
		}
		// Besides the issue attribute keys this name is also reserved for custom attributes,
		// though configureColumns does not accept it as a navigator column.
		return "_roleString_".equals(name);
	}

	/**
	 * <p>
	 * Read the definition of custom attributes from XML file and store it in {@link #customAttributesMap} and {@link #customAttributesList}.
	 * </p>
	 */
	private void initializeCustomAttributes(MdBean mdBean) {
		CustomAttributeDefinitionBean[] beans = mdBean.getCustomAttributes();
		if (beans != null) {
			for (CustomAttributeDefinitionBean b : beans) {
				// Rejecting collisions here means a name in configureColumns can never be both a
				// custom attribute and a system column.
				if (isSystemColumn(b.getName())) {
					throw new IllegalStateException("Invalid custom attribute '" + b.getName() + "' it collides with system attribute, please rename it.");
				}

				CustomAttributeDefinitionMd md = new CustomAttributeDefinitionMd(b);
				customAttributesMap.put(b.getName(), md);
				customAttributesList.add(md);
			}
		}
	}

	private void configureNavigator(MdBean mdBean) {
		navigatorConfiguration = new NavigatorConfiguration();
		NavigatorConfigurationBean navBean = mdBean.getNavigatorConfiguration();
		
		NavigatorColumnBean[] cols = navBean.getColumns();
		navigatorConfiguration.setPageSize(navBean.getPageSize());
		
		// configureColumns also accepts null, so this check only skips an empty add.
		if (cols != null) {
			navigatorConfiguration.addColumns(configureColumns(cols));
		}
		
		// A blank or missing default sort column leaves the configuration's field null; the
		// direction is copied as is, and a null one becomes ASCENDING in the getter.
		String defSortColName = StringUtil.trimToNull(navBean.getDefaultSortColumn());
		if (defSortColName != null) {
			navigatorConfiguration.setDefaultSortColumn(defSortColName);
		}
		navigatorConfiguration.setDefaultSortDirection(navBean.getDefaultSortDirection());
	}
	/**
	 * <p>
	 * Reads definition of columns appearing at Issue Navigator view.
	 * Each column is either a system one or is defined as custom attribute.
	 * Others are reported as errors. 
	 * </p>
	 * 
	 * <p>
	 * Appropriate {@link NavigatorColumnDefinition} instances are created from {@link NavigatorColumnBean} instances. And labels are displayed from custom attributes definitions.
	 * System columns use their name as label.
	 * </p>
	 * 
	 * @param columns definition of columns
	 * @return columns configuration
	 */
	private List<NavigatorColumnDefinition> configureColumns(NavigatorColumnBean [] columns) {
		List<NavigatorColumnDefinition> out = new ArrayList<NavigatorColumnDefinition>();
		List<String> systemColumns = Arrays.asList(IIssue.ALL_ATTR_KEYS);
		
		if(columns != null) {
			int index = 0;
			for(NavigatorColumnBean col : columns) {
				// Incremented before the name check, so the error reports 1 for the first entry.
				index++;
				String fName = StringUtil.trimToNull(col.getName());
				if(fName == null) {
					throw new IllegalStateException("Invalid navigator column definition, name is missing for entry " + index);
				}
				
				NavigatorColumnDefinition navigatorColumn = new NavigatorColumnDefinition();
				navigatorColumn.setName(fName);
				navigatorColumn.setMaxChars(col.getMaxChars());
				
				// The custom attribute lookup comes first and supplies the configured label; a
				// name found in neither set aborts loading.
				CustomAttributeDefinitionMd customAttr = customAttributesMap.get(fName);
				if(customAttr != null) {
					navigatorColumn.setLabel(customAttr.getLabel());
				} else if(systemColumns.contains(fName)) {
					navigatorColumn.setLabel(fName);
				} else {
					throw new IllegalStateException("Invalid column '" + fName + "' defined in the defaultNavigatorColumns section. It is neither system nor custom attribute.");
				}
				
				out.add(navigatorColumn);
			}
		}
		
		return out;
	}
	
	private void configureEntities() {
		Set<String> entityNames = new HashSet<String>();

		// Example: issue types with entities b, A and b give the list A, b.
		for (IIssueType type : issueTypeMap.values()) {
			entityNames.add(type.getEntity());
		}
		List<String> ret = new ArrayList<String>(entityNames);
		Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
		entities = ret;
	}

	private void configureSystems(MdBean mdBean) {
		List<String> ret = new ArrayList<String>();

		for (SystemBean sys : mdBean.getSystems()) {
			ret.add(sys.getName());
		}

		Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
		systems = ret;
	}

	private void configureMessages(MdBean mdBean) {
		for (MessageMappingBean mmb : mdBean.getMessageMappings()) {

			// Every mapping needs key, severity and message, even an ignored one whose message is
			// then discarded.
			AssertUtil.assertNotNull(mmb.getKey(), "Key missing at a message mapping");
			AssertUtil.assertNotNull(mmb.getSeverity(), "Severity missing at a message mapping");
			AssertUtil.assertNotNull(mmb.getMessage(), "Message missing at a message mapping");

			// A later mapping with the same key replaces an earlier one, unlike issue types, which
			// reject duplicates.
			if (mmb.isIgnored()) {
				messageMap.put(mmb.getKey(), null);
			} else {
				messageMap.put(mmb.getKey(), new Message(mmb.getSeverity(), mmb.getMessage()));
			}
		}
	}

	private void configureIssues(MdBean mdBean, IWfConfig wfConfig) {
		for (IIssueType type : mdBean.getIssueTypes()) {
			AssertUtil.assertNotNull(type.getId(), "Id is missing on an issue type");
			// put returns the previous type for this id, so a non-null result means a duplicate
			// and the whole constructor fails.
			Object old = issueTypeMap.put(type.getId(), type);
			if (old != null) {
				throw new IllegalStateException("Multiple issue types for id '" + type.getId() + "'");
			}
		}
	}

	@Override
	public IIssueType getIssueMetadata(String type) {
		return issueTypeMap.get(type);
	}

	@Override
	public Set<String> getIssueTypesIds() {
		return Collections.unmodifiableSet(issueTypeMap.keySet());
	}

	@Override
	public Message getMessageFor(String key) {
		// Returns null both for an ignored key and for an unknown one; isMessageKnown tells them
		// apart.
		return messageMap.get(key);
	}

	@Override
	public boolean isMessageKnown(String key) {
		return messageMap.containsKey(key);
	}

	@Override
	public String getMessageKey(Message message) {
		// Linear scan for an entry whose message equals the argument; when several keys share one
		// message, HashMap order decides which is returned, and ignored entries never match
		// because their value is null.
		for (Map.Entry<String, Message> e : messageMap.entrySet()) {
			if (message.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public List<String> getAllEntities() {
		// The unmodifiable view still reads the list built at construction.
		return Collections.unmodifiableList(entities);
	}

	@Override
	public List<String> getAllSystems() {
		return Collections.unmodifiableList(systems);
	}

	@Override
	public ISecuredObject getGlobalPermissions() {
		return globalPermissions;
	}

	@Override
	public String[] getRoles() {
		// Each call returns the same array built at construction.
		return roleNames;
	}

	@Override
	public IWfConfig getWorkflowEngine() {
		return wfConfig;
	}

	@Override
	public List<CustomAttributeDefinitionMd> getCustomAttributesDefinitions() {
		return Collections.unmodifiableList(customAttributesList);
	}

	@Override
	public CustomAttributeDefinitionMd getCustomAttributeDefinition(String attributeName) {
		return customAttributesMap.get(attributeName);
	}

	/**
	 * Returns configuration of the issue navigator.
	 */
	@Override
	public NavigatorConfiguration getNavigatorConfiguration() {
		return navigatorConfiguration;
	}
	
}
