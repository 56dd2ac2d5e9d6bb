package com.garnolor.epp.core.md.components;

import com.garnolor.epp.core.md.IIssueType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Engine that proposes manual fixes for one issue type. CleansingIssueType calls init with itself
 * during its own init, only when an engine is configured.
 */
public interface IProposalEngine {
    /**
     * Initializes the engine. called during MD initialization.
     *
     * @param owner The issue type this engine belongs to.
     */
    void init(IIssueType owner);

    /**
     * Generate proposals for manual fix for the given input attribute values.
     *
     * @param inputAttrValues the input attribute values
     * @return the generated proposals in form (attributename,proposedvalue)[].
     * @throws Exception
     */
    Collection<Map<String, String>> propose(Map<String, String> inputAttrValues) throws Exception;

    /**
     * Gets the invalid services IDs (if any).
     */
    List<String> selfTest();

}
