/*
 * Keeps a whole issue store in memory as a bean tree read from one XML file, answers searches,
 * counts, groupings and workflow repair requests by scanning every stored issue, and writes the
 * tree back only when it has changed. Issue beans are wrapped into cached XmlIssue objects, so
 * repeated lookups of one id return the same wrapper. Each search runs the same match test: fixed
 * system fields first, then custom attributes by their lookup type, then the caller's roles.
 * Mutating methods set a dirty flag, and dispose serializes the tree only if that flag is set
 * before reporting back to the owning factory.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.util.MapUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.epp.core.attributes.ICustomAttributeType;
import com.garnolor.epp.core.data.CollectingGroupResultVisitor;
import com.garnolor.epp.core.data.GroupResult;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IGroupVisitor;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.data.IIssuePagedResultSet;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.ItIssuesFilterDefinition;
import com.garnolor.epp.core.md.CustomAttributeDefinitionMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.core.operations.integrity.CheckMetadataConsistencyOperation;
import com.garnolor.epp.core.operations.integrity.CheckOnlineServicesAvailabilityOperation;
import com.garnolor.epp.core.operations.integrity.CheckWorkflowStatusesOperation;
import com.garnolor.epp.core.operations.integrity.IIntegrityManager;
import com.garnolor.epp.core.operations.maintenance.DeleteObsoleteIssuesOperation;
import com.garnolor.epp.core.util.ConditionEvaluator;
import com.garnolor.epp.core.util.ConditionType;
import com.garnolor.epp.core.workflow.IWfStep;
import com.garnolor.epp.core.workflow.IWfWorkflow;
import com.garnolor.epp.internal.core.data.IssueHelper;
import com.garnolor.epp.internal.core.data.xml.beans.DataBean;
import com.garnolor.epp.internal.core.data.xml.beans.IssueBean;
import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlDataProvider implements IDataProvider, IIntegrityManager {
	
	/**
	 * Two seconds in milliseconds, added to the construction time to give lifeSpanLimit.
	 */
	private static final long LIFE_SPAN = 2 * 1000;
	
	private final DataBean bean;
	private final File file;
	private final IMdProvider mdProvider;
	private final File attachmentPath;
	/**
	 * Factory that is told through providerDisposed whenever dispose finishes, whether or not
	 * anything was written.
	 */
	private final XmlDataProviderFactory owner;
	/**
	 * Absolute time in epoch milliseconds, fixed at construction and read only through
	 * getLifeSpanLimit.
	 */
	private final long lifeSpanLimit;
	
	private final List<IOperation> maintenanceTasks = new ArrayList<>();
	private List<IIntegrityOperation> integrityChecks = new ArrayList<>();
	
	/**
	 * Set by every change to the bean tree and never cleared; dispose writes the file only while
	 * it is true.
	 */
	private boolean dirty;
	/**
	 * Wrappers by issue id, filled by wrap, so one XmlIssue per id lives as long as this provider.
	 */
	private Map<Long, XmlIssue> knownIssues = new HashMap<>();
	private final IAuthManager authManager;
	
	public XmlDataProvider(File file, File attachmentPath, IMdProvider mdProvider, XmlDataProviderFactory owner, IAuthManager authManager)
			throws IOException, SAXException, ReflectionException {
		this.file = file;
		this.attachmentPath = attachmentPath;
		this.mdProvider = mdProvider;
		this.owner = owner;
		this.authManager = authManager;
		
		// A missing file leaves an empty bean and a clean dirty flag, so disposing an unchanged
		// new provider creates no file.
		bean = new DataBean();
		if (file.exists()) {
			BeanUtil.setUpBean(bean, XmlDomUtil.createRootElementFromStream(new FileInputStream(file)));
		}
		
		lifeSpanLimit = System.currentTimeMillis() + LIFE_SPAN;
		
		maintenanceTasks.add(new DeleteObsoleteIssuesOperation());
		// The integrity checks are registered in this order, and getIntegrityChecks exposes them
		// in the same order.
		integrityChecks.add(new CheckMetadataConsistencyOperation());
		integrityChecks.add(new CheckOnlineServicesAvailabilityOperation());
		integrityChecks.add(new CheckWorkflowStatusesOperation());
	}
	
	/**
	 * Looks in the wrapper cache first and otherwise scans the beans; returns null when no bean
	 * has the id, or when the bean's type is unknown to the metadata, since wrap then yields null.
	 */
	@Override
	public IIssue getIssueById(long id) {
		IIssue iss = knownIssues.get(id);
		if (iss != null) {
			return iss;
		}
		for (IssueBean issueBean : bean.getIssues()) {
			if (issueBean.getId() == id) {
				return wrap(issueBean);
			}
		}
		return null;
	}
	
	/**
	 * Builds the path without checking that it exists; issue 12 with attachment 3 maps to
	 * "12-3.bin" under attachmentPath.
	 */
	public File getAttachmentFile(long issueId, long attachmentId) {
		return FilesystemUtils.combineFileNames(attachmentPath, issueId + "-" + attachmentId + ".bin");
	}
	
	@Override
	public IIssuePagedResultSet<IIssue> findIssues(ItIssuesFilterDefinition filter, int offset, int count, boolean load) {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * Builds the full match list, sorts it if a column is given, then slices it. With 5 matches,
	 * offset 3 and count 10, lastIndex is min(5, 13) = 5 and entries 3 and 4 come back. An offset
	 * of 5 or more returns an empty list. The result is a subList view of the local list.
	 */
	@Override
	public List<IIssue> findIssues(IIssueSearchParameters searchParams, int offset, int count, boolean load, String sortColumn, boolean descending) {
		List<IIssue> ret = new ArrayList<>();
		for (IssueBean issueBean : bean.getIssues()) {
			// wrap yields null for an unknown issue type, and issueMatches rejects null, so such
			// issues never appear in results.
			XmlIssue issue = wrap(issueBean);
			if (issueMatches(issue, searchParams)) {
				ret.add(issue);
			}
		}
		
		if (sortColumn != null) {
			Collections.sort(ret, new IssueComparator(sortColumn, descending, mdProvider));
		}
		
		if (ret.size() <= offset) {
			return Collections.emptyList();
		}
		int lastIndex = Math.min(ret.size(), offset + count);
		return ret.subList(offset, lastIndex);
	}
	
	long getLifeSpanLimit() {
		return lifeSpanLimit;
	}
	
	/**
	 * All named fields must pass, and a null parameter means no constraint. A requested value
	 * whose field is null on the issue throws in checkEquality instead of failing the match. Score
	 * and record ranges are inclusive pairs of optional bounds.
	 */
	private boolean checkSystemFieldsEquality(XmlIssue issue, IIssueSearchParameters searchParams) {
		return checkEquality(issue.getSeverity(), searchParams.get("severity")) &&
				checkEquality(issue.getStatus(), searchParams.get("status")) &&
				checkEquality(issue.getSystem(), searchParams.get("system")) &&
				checkEquality(issue.getEntity(), searchParams.get("entity")) &&
				checkEquality(issue.getInstanceId(), searchParams.get("instanceId")) &&
				checkEquality(issue.getType().getId(), searchParams.get("type")) &&
				checkEquality(issue.getAssignee().getUsername(), searchParams.get("assignee")) &&
				checkEquality(issue.getAuthor().getUsername(), searchParams.get("author")) &&
				checkEquality(issue.getMasterStatus().getNumericValue(), searchParams.get("master_status")) && 
				rangeTest(issue.getScore(), (Integer[])searchParams.get("score")) && 
				rangeTest(issue.getNumRecords(), (Integer[])searchParams.get("records"));
	}
	
	private String normalize(String input) {
		return input.toLowerCase();
	}
	
	
	/**
	 * An Object[] value is read as [lower, upper] with inclusive bounds, either of which may be
	 * null. With [10, null] an issue value of 10 passes GE and skips the upper test. Any other
	 * value is compared with EQ under the attribute's data type.
	 */
	private boolean rangeCompare(Object issueValue, Object value, ICustomAttributeType aType) {
		if (value instanceof Object[]) {
			Object[] range = (Object[]) value;
			boolean result = true;
			if (range[0] != null) {
				result &= ConditionEvaluator.evaluate(aType.getDataType(), issueValue, ConditionType.GE, range[0]);
			}
			if (range[1] != null) {
				result &= ConditionEvaluator.evaluate(aType.getDataType(), issueValue, ConditionType.LE, range[1]);
			}
			return result;
		} else {
			return ConditionEvaluator.evaluate(aType.getDataType(), issueValue, ConditionType.EQ, value);
		}
	}
	
	/**
	 * Case-insensitive containment: an issue value "Alpha Beta" matches "beta". Two nulls match,
	 * and a null on just one side, or a non-String on either side, does not.
	 */
	private boolean stringCACompare(Object issueValue, Object value) {
		if (issueValue == null && value == null) {
			return true;
		} else if (issueValue instanceof String && value instanceof String) {
			int idx = normalize((String)issueValue).indexOf(normalize((String) value));
			if (idx < 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	private boolean termCACompare(Object issueValue, Object value) {
		return ConditionEvaluator.evaluate(EppDataLookupType.TERM.getDataType(), issueValue, ConditionType.EQ, value);
	}
	
	/**
	 * Every search entry, system names included, is looked up as a custom attribute; names with no
	 * definition are skipped. The first attribute that fails ends the scan with false. A lookup
	 * type outside the listed cases throws IllegalStateException.
	 */
	private boolean checkUserAttributesEquality(XmlIssue issue, IIssueSearchParameters searchParams) {
		for (Map.Entry<String, Object> param : searchParams.entrySet()) {
			String name = param.getKey();
			Object value = param.getValue();
			CustomAttributeDefinitionMd def = mdProvider.getCustomAttributeDefinition(name);
			if (def == null) {
				//this can happen when meta-data is missing when issue is reported
				continue;
			}
			Object issueValue = issue.getCustomAttributeValue(name);
			
			ICustomAttributeType aType = def.getAttributeType();
			EppDataLookupType lType = aType.getLookupType();
			boolean result = true;
			switch (lType) {
				case FLOAT:
				case DATE:
				case INTEGER:
					result = rangeCompare(issueValue, value, aType);
					break;
				case STRING:
					result = stringCACompare(issueValue, value);
					break;
				case TERM:
					result = termCACompare(issueValue, value);
					break;
					default: throw new IllegalStateException("Unsupported data type: "+lType);
			}
			if (!result) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Without parameters every issue that could be wrapped matches. Otherwise the checks run in
	 * order, and the role test runs only after both field tests pass.
	 */
	private boolean issueMatches(XmlIssue issue, IIssueSearchParameters searchParams) {
		if (searchParams == null) {
			return issue != null;
		}
		
		if (issue == null) {
			return false;
		}
		
		return checkSystemFieldsEquality(issue, searchParams) && checkUserAttributesEquality(issue, searchParams)
				&& IssueHelper.hasIssueRoles(issue, searchParams.getIdentity());
	}
	
	
	/**
	 * Maps a grouping name to the issue value used in a group key; "master_status" is accepted by
	 * search but not here, and any name outside this set throws.
	 */
	private Object getIssuePropertyValue(XmlIssue issue, String issuePropertyName) {
		if ("severity".equals(issuePropertyName)) {
			return issue.getSeverity();
		} else if ("status".equals(issuePropertyName)) {
			return issue.getStatus();
		} else if ("system".equals(issuePropertyName)) {
			return issue.getSystem();
		} else if ("entity".equals(issuePropertyName)) {
			return issue.getEntity();
		} else if ("instanceId".equals(issuePropertyName)) {
			return issue.getInstanceId();
		} else if ("type".equals(issuePropertyName)) {
			return issue.getType();
		} else if ("assignee".equals(issuePropertyName)) {
			return issue.getAssignee();
		} else if ("author".equals(issuePropertyName)) {
			return issue.getAuthor();
		} else if ("score".equals(issuePropertyName)) {
			return issue.getScore();
		} else if ("records".equals(issuePropertyName)) {
			return issue.getNumRecords();
		} else {
			throw new IllegalStateException("Unknown issue property required: "+issuePropertyName);
		}
	}
	
	/**
	 * A missing request always passes, but a present request against a null actual value throws
	 * instead of returning false.
	 */
	private boolean checkEquality(Object actual, Object requested) {
		if (requested == null) {
			return true;
		} else if (actual == null) {
			throw new IllegalStateException("the value cannot be null!");
		} else {
			return requested.equals(actual);
		}
	}
	
	/**
	 * Inclusive bounds, either optional. For value 7, [5, null] passes and [null, 6] fails. An
	 * array whose length is not 2 throws.
	 */
	private boolean rangeTest(int value, Integer[] params) {
		if (params == null) return true;
		if (params.length != 2) {
			throw new IllegalStateException("Invalid range search constraint");
		}
		Integer lowerLimit = params[0];
		Integer upperLimit = params[1];
		
		if (upperLimit != null && value > upperLimit) {
			return false;
		}
		if (lowerLimit != null && value < lowerLimit) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the cached wrapper if there is one. Otherwise it needs the issue type from the
	 * metadata provider and returns null, caching nothing, when that type is unknown.
	 */
	private XmlIssue wrap(IssueBean bean) {
		XmlIssue iss = knownIssues.get(bean.getId());
		if (iss != null) {
			return iss;
		}
		IIssueType type = mdProvider.getIssueMetadata(bean.getTypeId());
		if (type == null) return null;
		iss = new XmlIssue(bean, this, type, authManager);
		knownIssues.put(bean.getId(), iss);
		return iss;
	}
	
	@Override
	public void dispose() throws IOException, SAXException, ReflectionException {
		if (!dirty) {
			owner.providerDisposed(this);
			return;
		}
		
		Element root = XmlDomUtil.createSingleElementDocument("dataProvider");
		BeanUtil.writeDown(root, bean);
		FileOutputStream fos =  new FileOutputStream(file);
		try {
			// The factory is told about the disposal in the finally block, so it hears of it even
			// when printing or closing the stream fails.
			XmlPrinter.write(root, "UTF-8", fos, true);
		} finally {
			fos.close();
			owner.providerDisposed(this);
		}
	}
	
	void markDirty() {
		dirty = true;
	}
	
	@Override
	public IMdProvider getMetadataProvider() {
		return mdProvider;
	}
	
	/**
	 * Reads the seed and stores seed + 1, so a seed of 40 hands out 40 and leaves 41. Marking the
	 * provider dirty ensures the advanced seed is saved even if no issue is kept.
	 */
	public synchronized long nextId() {
		long id = bean.getIdSeed();
		bean.setIdSeed(id + 1);
		dirty = true;
		return id;
	}
	
	@Override
	public IIssue createIssue(IIssueType type, String system, String entity, String instanceId, String authorName) {
		// A new issue starts at the workflow's first step with that step's status and INITIAL
		// master status and, as in the database store, MEDIUM severity; the author is also assignee
		// and last editor, and both timestamps are the same instant.
		IWfStep firstStep = type.associatedWorkflow().getFirstStep();
		IssueBean issueBean = new IssueBean();
		issueBean.setMasterStatus(IssueMasterStatus.INITIAL);
		issueBean.setId(nextId());
		issueBean.setAssigneeName(authorName);
		issueBean.setAuthorName(authorName);
		issueBean.setLastEditorName(authorName);
		issueBean.setTypeId(type.getId());
		issueBean.setSystem(system);
		issueBean.setEntity(entity);
		issueBean.setInstanceId(instanceId);
		issueBean.setStatus(Integer.valueOf(firstStep.getStatus().getId()));
		issueBean.setStepId(Integer.valueOf(firstStep.getId()));
		issueBean.setSeverity(IssueSeverity.MEDIUM);
		Date timestamp = new Date();
		issueBean.setCreationTimestamp(timestamp);
		issueBean.setTimestamp(timestamp);
		
		bean.addIssue(issueBean);
		dirty = true;
		return wrap(issueBean);
	}
	
	@Override
	public IIssueInList createIssueInlist(IIssueType type, String system, String entity) {
		// Returns a new NaiveInList bound to this provider, built from the given type, system and
		// entity.
		return new NaiveInList(this, type, system, entity);
	}
	
	@Override
	public int countIssues(IIssueSearchParameters searchParams) {
		// With offset 0 the halved maximum keeps offset + count within int range, so every match
		// is counted.
		return findIssues(searchParams, 0, Integer.MAX_VALUE / 2, true, null, false).size();
	}
	
	@Override
	public void visitIssues(IIssueVisitor visistor, IIssueSearchParameters searchParams, int offset, int count, boolean load,
			String sortColumn, boolean descending) {
		// Uses findIssues with the caller's paging and sort, then hands each issue to the visitor
		// in that order.
		for (IIssue issue : findIssues(searchParams, offset, count, true, sortColumn, descending)) {
			visistor.visit(issue);
		}
	}
	
	/**
	 * Keys are lists of property values in the order of the group names. List equality compares
	 * element by element, so issues with equal values land in one GroupInfo.
	 */
	private Map<List<Object>, GroupInfo> makeKeymap(List<String> groups, IIssueSearchParameters params) {
		Map<List<Object>, GroupInfo> keymap = new HashMap<>();
		for (IssueBean issueBean : bean.getIssues()) {
			XmlIssue issue = wrap(issueBean);
			if (issueMatches(issue, params)) {
				List<Object> key = makeKey(issue, groups);
				GroupInfo gi = makeGroupInfo(keymap, key);
				gi.process(issue);
			}
		}
		return keymap;
	}
	
	@Override
	public List<GroupResult> findGrouped(List<String> groups, IIssueSearchParameters params) {
		
		List<GroupResult> results = new ArrayList<>();
		
		visitGrouped(new CollectingGroupResultVisitor(results), groups, params);
		
		return results;
	}
	
	@Override
	public void visitGrouped(IGroupVisitor visitor, List<String> groups, IIssueSearchParameters params) {
		// Groups are visited in hash-map order, not sorted, and each visit receives the group's
		// count and its key values as an array.
		Map<List<Object>, GroupInfo> keymap = makeKeymap(groups, params);
		
		for (Map.Entry<List<Object>, GroupInfo> entry : keymap.entrySet()) {
			List<Object> grpValues = entry.getKey();
			Object[] aValues = grpValues.toArray(new Object[grpValues.size()]);
			visitor.visit(new GroupResult(entry.getValue().count, aValues));
		}
	}
	
	private List<Object> makeKey(XmlIssue issue, List<String> groups) {
		List<Object> values = new ArrayList<>();
		for (String group : groups) {
			values.add(getIssuePropertyValue(issue, group));
		}
		return values;
	}
	
	private GroupInfo makeGroupInfo(Map<List<Object>, GroupInfo> keymap, List<Object> key) {
		GroupInfo gi = keymap.get(key);
		if (gi == null) {
			gi = new GroupInfo();
			keymap.put(key, gi);
		}
		return gi;
	}
	
	/**
	 * Counts the issues processed for one group key; process ignores the issue itself.
	 */
	public static class GroupInfo {
		
		long count;
		
		public void process(IIssue issue) {
			count++;
		}
		
		public long getCount() {
			return count;
		}
	}
	
	/**
	 * Nothing to commit or roll back: changes stay in the bean tree and reach disk only in
	 * dispose.
	 */
	@Override
	public void commit() throws Exception {
	}
	
	@Override
	public void rollback() throws Exception {
	}
	
	@Override
	public void deleteIssue(long issueId, IIssue issue) {
		for (IssueBean ib : bean.getIssues()) {
			if (ib.getId() == issueId) {
				bean.deleteIssue(ib);
				dirty = true;
				return;
			}
		}
	}
	
	
	@Override
	public List<IOperation> getMaintenanceOperations() {
		return Collections.unmodifiableList(maintenanceTasks);
	}
	
	@Override
	public List<IIntegrityOperation> getIntegrityChecks() {
		return Collections.unmodifiableList(integrityChecks);
	}
	
	@Override
	public boolean isIndexReadOnly() {
		// the XML storage is never read only
		return false;
	}
	
	@Override
	public Map<String, Long> countInvalidMetadataIssues() {
		Collection<String> valid = getMetadataProvider().getIssueTypesIds();
		Set<String> hashValid = new HashSet<>();
		hashValid.addAll(valid);
		
		Map<String, Long> map = new HashMap<>();
		for (IssueBean ib : bean.getIssues()) {
			if (!hashValid.contains(ib.getTypeId())) {
				Long currentCount = map.get(ib.getTypeId());
				int cnt = 0;
				if (currentCount != null) {
					cnt = currentCount.intValue();
				}
				cnt++;
				map.put(ib.getTypeId(), Long.valueOf(cnt));
			}
		}
		
		return MapUtil.sortMapByValues(map, new Comparator<Long>() {
			
			@Override
			public int compare(Long o1, Long o2) {
				// Orders larger counts first: compare(3, 7) gives 7 - 3 = 4 > 0 and so 1, which
				// places 7 ahead of 3.
				long result = ((long) o2) - ((long) o1);
				return result == 0 ? 0 : (result > 0 ? 1 : -1);
			}
		});
	}
	
	
	@Override
	public int deleteIssuesByType(String metaType) {
		int counter = 0;
		for (IssueBean ib : bean.getIssues()) {
			if (ib.getTypeId().equals(metaType)) {
				bean.deleteIssue(ib);
				dirty = true;
				counter++;
			}
		}
		return counter;
	}
	
	private Set<Long> getWfSteps(IWfWorkflow wf) {
		Set<Long> valid = new HashSet<>();
		for (IWfStep step : wf.getAllSteps()) {
			valid.add(Long.valueOf(step.getId()));
		}
		return valid;
	}
	
	@Override
	public Map<Long, Long> countInvalidWfStepIssues(Collection<String> types, IWfWorkflow workflow) {
		Set<Long> validSet = getWfSteps(workflow);
		Map<Long, Long> out = new HashMap<>();
		for (IssueBean ib : bean.getIssues()) {
			if (types.contains(ib.getTypeId())) {
				Long lStep = Long.valueOf(ib.getStepId());
				if (!validSet.contains(lStep)) {
					Long counts = out.get(lStep);
					if (counts == null) {
						counts = Long.valueOf(0);
					}
					counts = Long.valueOf(counts.intValue() + 1);
					out.put(lStep, counts);
				}
			}
		}
		return out;
	}
	
	@Override
	public int changeIssueWfStep(long wfStepId, Collection<String> typeIds, IWfStep newStep) {
		int count = 0;
		for (IssueBean ib : bean.getIssues()) {
			if (ib.getStepId() == wfStepId && typeIds.contains(ib.getTypeId())) {
				ib.setStatus(Long.valueOf(newStep.getStatus().getId()));
				ib.setStepId(Integer.valueOf(newStep.getId()));
				dirty = true;
				count++;
			}
		}
		return count;
	}
	
	@Override
	public int deleteInvalidWfStepIssues(long wfStepId, Collection<String> issueTypes) {
		int count = 0;
		for (IssueBean ib : bean.getIssues()) {
			if (ib.getStepId() == wfStepId && issueTypes.contains(ib.getTypeId())) {
				bean.deleteIssue(ib);
				dirty = true;
				count++;
			}
		}
		return count;
	}
	
	@Override
	public int countInconsistentWfStateIssues(Collection<String> typeIds, IWfWorkflow workflow) {
		int counter = 0;
		IWfStep firstStep = workflow.getFirstStep();
		IWfStep lastStep = workflow.getLastStep();
		
		Long lFirstStep = Long.valueOf(firstStep.getId());
		Long lLastStep = Long.valueOf(lastStep.getId());
		
		for (IssueBean ib : bean.getIssues()) {
			if (!typeIds.contains(ib.getTypeId())) {
				continue;
			}
			IssueMasterStatus master = ib.getMasterStatus();
			if (IssueMasterStatus.INITIAL.equals(master)) {
				if (ib.getStepId() == lLastStep.longValue()) {
					counter++;
				}
			}
			if (IssueMasterStatus.CLOSED.equals(master)) {
				if (ib.getStepId() == lFirstStep) {
					counter++;
				}
			}
			
			// This third check uses the issue's own type workflow, not the workflow argument, and
			// skips unknown types and unknown steps.
			IIssueType type = mdProvider.getIssueMetadata(ib.getTypeId());
			if (type != null) {
				IWfWorkflow wf = type.associatedWorkflow();
				IWfStep step = wf.getStep(String.valueOf(ib.getStepId()));
				if (step != null) {
					if (!step.getStatus().getId().equals(String.valueOf(ib.getStatus()))) {
						counter++;
					}
				}
			}
		}
		return counter;
	}
	
	@Override
	public int fixInconsistentWfStatusByStep(IWfStep step) {
		Long lStatus = Long.valueOf(step.getStatus().getId());
		Long lStep = Long.valueOf(step.getId());
		int counter = 0;
		for (IssueBean ib : bean.getIssues()) {
			if (ib.getStepId() == lStep) {
				if (ib.getStatus() != lStatus) {
					ib.setStatus(lStatus);
					this.dirty = true;
					counter++;
				}
			}
		}
		return counter;
	}
	
	@Override
	public int fixInconsistentWfMasterStatusByStep(Collection<String> typeIds, IWfWorkflow workflow) {
		Long firstStepId = Long.valueOf(workflow.getFirstStep().getId());
		Long lastStepId = Long.valueOf(workflow.getLastStep().getId());
		int counter = 0;
		for (IssueBean ib : bean.getIssues()) {
			if (!typeIds.contains(ib.getTypeId())) {
				continue;
			}
			boolean affected = false;
			if (IssueMasterStatus.CLOSED.equals(ib.getMasterStatus())) {
				if (firstStepId.intValue() == ib.getStepId()) {
					ib.setMasterStatus(IssueMasterStatus.INITIAL);
					this.dirty = true;
					affected = true;
				}
			}
			if (IssueMasterStatus.INITIAL.equals(ib.getMasterStatus())) {
				if (lastStepId.intValue() == ib.getStepId()) {
					ib.setMasterStatus(IssueMasterStatus.CLOSED);
					this.dirty = true;
					affected = true;
				}
			}
			if (affected) {
				counter++;
			}
		}
		return counter;
	}
	
	@Override
	public <T> T adapt(Class<T> face) {
		if (IIntegrityManager.class.equals(face)) {
			return (T) this;
		}
		return null;
	}
	
	@Override
	public String checkDataIndex(IProgressMonitor monitor) {
		return null;
	}

	@Override
	public long reindexIssues(IProgressMonitor monitor, String operationLabel) throws Exception {
		return 0;
	}
}
