/*
 * Applies user choices to a multi-record inconsistency issue and judges whether it is resolved.
 * For each issue type attribute, updateIssue writes the chosen result value, its std value and the
 * selection into the "result" and "selection" nodes. isFixed then checks only that a selection
 * value exists for every attribute.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.ComparableAttributeMd;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.issues.MultiRecordInconsistencyIssueType;
import com.garnolor.epp.core.md.operations.IAttributeProvider;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;

/**
 * {@link IIssueOperationManager} for the multi-record inconsistency issue type.
 */
public class MultiRecordInconsistencyOperationManager implements IIssueOperationManager {

  @Override
  public void validate(IIssue issue, IMdProvider mdProvider) {
  }

  @Override
  public void updateIssue(IIssue issue, IAttributeProvider<String> attributeProvider) {
    // Both nodes are required up front; an issue without either of them makes the call throw
    // before anything is written.
    IAttributeNode result = issue.getAttribute("result");
    if (result == null) {
      throw new IllegalStateException("valid issue - the result attribute is not found.");
    }

    IAttributeNode selection = issue.getAttribute("selection");
    if (selection == null) {
      throw new IllegalStateException("valid issue - the selection attribute is not found.");
    }

    // The cast requires the issue's type to be a multi-record inconsistency type; attributes are
    // processed in the type's order.
    MultiRecordInconsistencyIssueType type = (MultiRecordInconsistencyIssueType)issue.getType();
    for (ComparableAttributeMd attr : type.getAttributes()) {

      String name = attr.getName();

      String value = attributeProvider.getAttribute("result." + name);
      String stdValue = attributeProvider.getAttribute("stdResult." + name);
      String sel = attributeProvider.getAttribute("selection." + name);

      // An attribute is updated only when both its value and its selection arrive; stdResult may
      // be absent, in which case std is set to null.
      if (value != null && sel != null) {

        // Missing child nodes are created on demand, so a partly populated result or selection
        // still accepts input.
        IAttributeNode resNode = result.getAttributes().get(name);
        if (resNode == null) {
          resNode = result.createAttribute(name);
        }

        IAttributeNode selNode = selection.getAttributes().get(name);
        if (selNode == null) {
          selNode = selection.createAttribute(name);
        }

        resNode.setValue(value);
        selNode.setValue(sel);

        IAttributeNode stdNode = resNode.getAttributes().get("std");
        if (stdNode == null) {
          stdNode = resNode.createAttribute("std");
        }

        stdNode.setValue(stdValue);
      }
    }
  }

  @Override
  public boolean isFixed(IIssue issue) {
    IAttributeNode selection = issue.getAttribute("selection");
    if (selection == null) {
      throw new IllegalStateException("invalid issue - the selection attribute is not found.");
    }

    MultiRecordInconsistencyIssueType type = (MultiRecordInconsistencyIssueType)issue.getType();
    // Any non-null value counts as a selection, so the "0" written for every attribute at creation
    // already passes this check; only a missing node or a null value leaves the issue unfixed.
    for (ComparableAttributeMd attr : type.getAttributes()) {
      IAttributeNode selNode = selection.getAttributes().get(attr.getName());
      if (selNode == null) {
        // no selection made, not fixed
        return false;
      }

      String sel = selNode.getValue();
      if (sel == null) {
        // no selection made, not fixed
        return false;
      }
    }

    return true;
  }

}
