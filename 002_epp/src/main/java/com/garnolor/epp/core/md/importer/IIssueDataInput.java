package com.garnolor.epp.core.md.importer;

import java.util.Set;

/**
 * Rows are read by iterating. dispose releases the input once reading is finished.
 */
public interface IIssueDataInput extends Iterable<IDataRow> {
    /**
     * The column names read by the input stream.
     */
    Set<String> getColumns();

    void dispose() throws Exception;
}
