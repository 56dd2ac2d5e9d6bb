package com.garnolor.epp.exporter.core;

/**
 * Result of one export run, counting only issues of the exported type.
 */
public class ExportStatus {

  private long exportedIssues;

  /**
   * @return the exportedIssues
   */
  public long getExportedIssues() {
    return exportedIssues;
  }

  /**
   * @param exportedIssues the exportedIssues to set
   */
  public void setExportedIssues(long exportedIssues) {
    this.exportedIssues = exportedIssues;
  }

}
