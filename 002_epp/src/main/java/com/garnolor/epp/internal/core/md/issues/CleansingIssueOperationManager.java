/*
 * Validates and edits cleansing issues, storing the results as "std" messages. validate first
 * checks the data types of the cleansed attributes and stops on any failure; otherwise it runs
 * each validator of the type, turns the returned keys into messages through the metadata provider,
 * and replaces the "std" messages. isFixed holds when no "std" messages remain, so its answer
 * reflects the last validate or the keys set at import. updateIssue writes user-supplied cleansed
 * values back into the issue.
 */
package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.components.IValidator;
import com.garnolor.epp.core.md.issues.CleansingIssueType;
import com.garnolor.epp.core.md.operations.IAttributeProvider;
import com.garnolor.epp.core.md.operations.IIssueOperationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CleansingIssueOperationManager implements IIssueOperationManager
{

    @Override
    public void validate(IIssue issue, IMdProvider mdProvider)
    {
        // For any other issue type this cast throws ClassCastException before the assertion in
        // getCleansingType is reached.
        CleansingIssueType type = (CleansingIssueType) issue.getType();

        Message[] typeErrorMessages = checkTypes(issue);
        // Type errors replace all "std" messages and skip the validators, so the validators never
        // run on values of the wrong type.
        if (typeErrorMessages != null && typeErrorMessages.length > 0)
        {
            issue.setMessages("std", typeErrorMessages);
            return;
        }

        // Keyed by message text in insertion order: the same text from several validators or keys
        // is kept once, at its first position, holding the last Message stored for it.
        Map<String, Message> msgs = new LinkedHashMap<String, Message>();
        for (IValidator valid : type.getValidators())
        {
            String[] keys;
            try
            {
                keys = valid.validate(issue);
            }
            catch (Throwable e)
            {
                // A validator that throws does not stop the others; its failure becomes a HIGH
                // message named after the validator class.
                String messageText = "Validation using " + TypeUtils.getSimpleClassName(valid.getClass()) + " failed: " + e.getMessage();
                msgs.put(messageText, new Message(IssueSeverity.HIGH, messageText));
                continue;
            }
            if (keys != null)
            {
                for (String key : keys)
                {
                    // A key with a message adds that message, and a known key without one is
                    // dropped. An unknown key adds a MEDIUM "Missing message definition" message.
                    Message mess = mdProvider.getMessageFor(key);
                    if (mess != null)
                    {
                        msgs.put(mess.getMessage(), mess);
                    }
                    else if (!mdProvider.isMessageKnown(key))
                    {
                        String messageText = "Missing message definition: '" + key + "'";
                        msgs.put(messageText, new Message(IssueSeverity.MEDIUM, messageText));
                    }
                }

            }
        }
        issue.setMessages("std", msgs.values().toArray(new Message[msgs.size()]));
    }

    private Message[] checkTypes(IIssue issue)
    {
        List<Message> messages = new ArrayList<>();
        CleansingIssueType cit = getCleansingType(issue);
        for (AttributeMd md : cit.getCleansedAttributes())
        {
            if (!md.validateType(issue))
                messages.add(new Message(IssueSeverity.HIGH, "Invalid data type of attribute " + md.getLabel() + " for required type " + md.getType()));
        }
        return messages.toArray(new Message[messages.size()]);
    }

    @Override
    public boolean isFixed(IIssue issue)
    {
        Message[] stdMessages = issue.getMessages("std");
        // A null or empty "std" array both count as fixed.
        return stdMessages == null || stdMessages.length == 0;
    }

    @Override
    public void updateIssue(IIssue issue, IAttributeProvider<String> attributeProvider)
    {
        CleansingIssueType cit = getCleansingType(issue);
        for (AttributeMd md : cit.getCleansedAttributes())
        {
            String name = md.getName();
            // Values are read under the attribute name prefixed with "a.", so attribute "city"
            // comes from "a.city".
            String value = attributeProvider.getAttribute("a." + name);
            IAttributeNode n = issue.getAttribute(name);
            if (n == null)
            {
                n = issue.createAttribute(name);
            }
            // Only ENUM attributes are checked; when a later value is invalid and throws,
            // attributes earlier in the loop already hold their new values.
            if (!validate(md, value))
                throw new IllegalStateException("Invalid value provided (" + value + ")");
            // A null value is stored as an empty string.
            n.setValue(StringUtil.nvl(value, ""));
        }
    }

    private CleansingIssueType getCleansingType(IIssue issue)
    {
        IIssueType type = issue.getType();
        AssertUtil.assertTrue(type instanceof CleansingIssueType, "Unsupported issue type: " + type.getClass().getName());

        return (CleansingIssueType) type;
    }

    private boolean validate(AttributeMd attr, String value)
    {
        if (AttributeMd.AttributeType.ENUM.equals(attr.getType()))
            return validateEnum(attr, value);

        return true;
    }

    private boolean validateEnum(AttributeMd attr, String value)
    {
        // Null passes, so an absent enum value is accepted and then stored as an empty string by
        // updateIssue.
        if (value == null)
            return true;

        for (String ev : attr.getEnumValues())
        {
            if (ObjectUtils.objectsEqual(ev, value))
                return true;
        }
        return false;
    }
}
