/*
 * Applies user input to a matching-choice issue and decides when it counts as resolved.
 * updateIssue writes the chosen selection and one resolution value per candidate, and isFixed
 * reads the same selection, candidates and resolution attributes back.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.operations.IAttributeProvider;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;

import java.util.List;

/**
 * {@link IIssueOperationManager} for the matching choice issue type.
 */
public class MatchingChoiceOperationManager implements IIssueOperationManager {

  @Override
  public void validate(IIssue issue, IMdProvider mdProvider) {
  }

  @Override
  public void updateIssue(IIssue issue, IAttributeProvider<String> attributeProvider) {
    String value = attributeProvider.getAttribute("selection");
    if (value != null) {
      IAttributeNode attr = issue.getAttribute("selection");
      AssertUtil.assertNotNull(attr, "selection attribute not found.");
      attr.setValue(value);
    }

    // resolution must have exactly one entry per candidate: a missing list is built at that
    // length, and an existing list of another length fails the assertion.
    int candidateCount = issue.getAttribute("candidates").getList().size();
    IAttributeNode attr = issue.getAttribute("resolution");

    if (attr == null) {
      attr = issue.createAttribute("resolution");
      for (int i = 0; i < candidateCount; ++i) {
        attr.createListItem();
      }
    } else {
      AssertUtil.assertTrue(candidateCount == attr.getList().size(), "invalid issue resolution attribute");
    }

    List<IAttributeNode> resolutionList = issue.getAttribute("resolution").getList();
    for (int i = 0; i < candidateCount; ++i) {
      // Each call rewrites every entry, and an index the provider leaves out falls back to "0", so
      // partial input clears values set earlier.
      value = attributeProvider.getAttribute("resolution." + i);
      if (value == null) {
        resolutionList.get(i).setValue("0");
      } else {
        resolutionList.get(i).setValue(value);
      }
    }
  }

  @Override
  public boolean isFixed(IIssue issue) {
    IAttributeNode selNode = issue.getAttribute("selection");
    IAttributeNode candNode = issue.getAttribute("candidates");
    IAttributeNode resNode = issue.getAttribute("resolution");

    if (selNode == null || candNode == null || resNode == null) {
      return false;
    }

    // When the candidate and resolution lengths differ, the issue never counts as fixed.
    if (candNode.getList().size() != resNode.getList().size()) {
      return false;
    }

    // Any selection other than "-1", null included, fixes the issue; only when the selection is
    // "-1" must every resolution entry be "2".
    if (!"-1".equals(selNode.getValue())) {
      return true;
    }

    for (IAttributeNode node : resNode.getList()) {
      if (!"2".equals(node.getValue())) {
        return false;
      }
    }

    return true;
  }
}
