package com.garnolor.epp.core.md.components;

import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IIssueType;

import java.util.List;

/**
 * Checks an issue's input attributes. The returned array has one entry per input attribute, and
 * each entry is null where no error was found.
 */
public interface IValidator {
    /**
     * Initializes the validator. called during MD initialization.
     *
     * @param owner The issue type this validator belongs to.
     */
    void init(IIssueType owner);

    /**
     * Validates the input attributes and returns validator-specific error message for each input attribute (null = no error detected
     * for that attribute). All input attributes must be validated.
     * @throws Exception
     */
    String[] validate(IIssue issue) throws Exception;

    /**
     * Gets the invalid services IDs (if any).
     */
    List<String> selfTest();

}
