/*
 * Compares one attribute of the context issue against a configured string, using
 * ConditionEvaluator with the configured ConditionType. IssueAttributeAccessor supplies both the
 * attribute's declared type, taken from the issue's type, and its current value, so the comparison
 * works on typed values. When the attribute is not defined on the issue type, strict mode throws
 * and lenient mode compares a null current value instead. init checks the attribute name and the
 * condition, so it is expected to run before evaluate.
 */
package com.garnolor.epp.contrib.wf.conditions;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.util.ConditionEvaluator;
import com.garnolor.epp.core.util.ConditionType;
import com.garnolor.epp.core.util.IssueAttributeAccessor;
import com.garnolor.epp.core.workflow.IWfCondition;

import java.util.Map;

/**
 * Condition which evaluates to True if a top-level (custom) attribute
 * with given name and type is of given value.
 */
public class FieldValueTest implements IWfCondition {

	private String attribute;
	private ConditionType condition;
	private String value;
	/**
	 * When false, an attribute missing from the issue type is not an error; the condition is
	 * evaluated as if the current value were null.
	 */
	private boolean strictAttributes = false;

	@Override
	public boolean evaluate(IIdentity userIdentity, Map<String, Object> params) {
		IIssue issue = (IIssue) params.get("issue");
		// A missing 'issue' entry in params is rejected here with a clear message, before getType
		// and the lookups below would dereference it.
		AssertUtil.assertNotNull(issue, "context issue not found");
		IIssueType type = issue.getType();
		if (!IssueAttributeAccessor.isAttributeDefined(attribute, type)) {
			if (strictAttributes) {
				throw new IllegalStateException("Attribute '" + attribute + "' not found on " + type.getId());
			} else {
				return ConditionEvaluator.evaluate(String.class, null, condition, value);	// we pass String.class just to pass something
			}
		}
		Class<?> metaClass = IssueAttributeAccessor.getAttributeType(attribute, type);
		Object currValue = IssueAttributeAccessor.getAttributeValue(attribute, issue);
		return ConditionEvaluator.evaluate(metaClass, currValue, this.condition, value);
	}

	@Override
	public void init() {
		// value is not checked, so a null value reaches ConditionEvaluator unchanged.
		AssertUtil.assertNotNull(attribute, "Attribute name is missing");
		AssertUtil.assertNotNull(condition, "Condition is missing");
	}

	public String getAttribute() {
		return attribute;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	public ConditionType getCondition() {
		return condition;
	}
	public void setCondition(ConditionType type) {
		this.condition = type;
	}
	public String getValue() {
		return this.value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isStrictAttributes() {
		return strictAttributes;
	}
	public void setStrictAttributes(boolean strictAttributes) {
		this.strictAttributes = strictAttributes;
	}

}
