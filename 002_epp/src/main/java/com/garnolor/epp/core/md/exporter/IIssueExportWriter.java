package com.garnolor.epp.core.md.exporter;

/** Allows the user to export issue data in an arbitrary output format. */
public interface IIssueExportWriter {
    /**
     * Creates an output data row.
     * @return newly created row
     */
    IIssueExportRow createNewRow();

    /** Called when export is complete and the writer is no longer needed. */
    void dispose();
}
