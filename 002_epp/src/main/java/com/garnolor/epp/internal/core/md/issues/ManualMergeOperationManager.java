/*
 * Applies user edits to a manual merge issue and decides when it is resolved. updateIssue reads
 * values from the attribute provider under the keys "resolution.<index>", "result.<attribute>" and
 * "selection.<attribute>". It writes them into the issue's resolution list and its result and
 * selection trees. isFixed then treats the issue as done once every resolution holds a value other
 * than 0 or 4.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.issues.ManualMergeIssueType;
import com.garnolor.epp.core.md.operations.IAttributeProvider;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;

import java.util.List;

public class ManualMergeOperationManager implements IIssueOperationManager {
	/**
	 * @see com.garnolor.epp.core.md.operations.IIssueOperationManager#validate(com.garnolor.epp.core.data.IIssue,
	 *      com.garnolor.epp.core.md.IMdProvider)
	 */
	@Override
	public void validate(IIssue issue, IMdProvider mdProvider) {
		// If there will be anything to validate, do it here.
	}

	/**
	 * @see com.garnolor.epp.core.md.operations.IIssueOperationManager#updateIssue(com.garnolor.epp.core.data.IIssue,
	 *      com.garnolor.epp.core.md.operations.IAttributeProvider)
	 */
	@Override
	public void updateIssue(IIssue issue, IAttributeProvider<String> attributeProvider) {
		List<IAttributeNode> recs = issue.getAttribute("records").getList();
		List<IAttributeNode> resolutions = issue.getAttribute("resolution").getList();
		// Resolution keys are index based, so the two lists must line up; a mismatch fails before
		// anything is changed.
		AssertUtil.assertEquals(recs.size(), resolutions.size(), "records do not match resolutions");

		for (int i = 0; i < recs.size(); i++) {
			String value = attributeProvider.getAttribute("resolution." + i);
			// A null value leaves that resolution unchanged, so the provider need only supply the
			// indexes that changed.
			if (value != null) {
				resolutions.get(i).setValue(value);
			}
		}

		//result.xxx and selection.xxx
		IAttributeNode result = issue.getAttribute("result");
		if (result == null) {
			throw new IllegalStateException("valid issue - the result attribute is not found.");
		}
		IAttributeNode selection = issue.getAttribute("selection");
		if (selection == null) {
			throw new IllegalStateException("valid issue - the selection attribute is not found.");
		}

		ManualMergeIssueType type = (ManualMergeIssueType) issue.getType();
		// iterate over attributes
		for (AttributeMd attr : type.getAttributes()) {
			String name = attr.getName();
			String value = attributeProvider.getAttribute("result." + name);
			String sel = attributeProvider.getAttribute("selection." + name);
			// Result and selection are updated only as a pair: if the provider lacks either key
			// for an attribute, neither node is touched.
			if (value != null && sel != null) {
				// create the attribute in result and selection if missing
				IAttributeNode resNode = result.getAttributes().get(name);
				if (resNode == null) {
					resNode = result.createAttribute(name);
				}
				IAttributeNode selNode = selection.getAttributes().get(name);
				if (selNode == null) {
					selNode = selection.createAttribute(name);
				}
				// set values
				resNode.setValue(value);
				selNode.setValue(sel);
			}
		}
	}

	@Override
	public boolean isFixed(IIssue issue) {
		IAttributeNode node = issue.getAttribute("resolution");
		if (node == null) {
			return false;
		}
		// not fixed while any resolution is unset, 0 or 4
		for (IAttributeNode n : node.getList()) {
			String value = n.getValue();
			// An empty resolution list counts as fixed, as do values such as "1" or "2", because
			// the loop then finishes without returning false.
			if (value == null || "0".equals(value) || "4".equals(value)) {
				return false;
			}
		}
		return true;
	}

}
