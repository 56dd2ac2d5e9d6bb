/*
 * Holds the mutable counters for one import run: issues read from input, and issues created,
 * updated, reopened and closed. The accessors are plain getters and setters with no checks. Every
 * count starts at zero, and nothing enforces a relation between the counts, such as the output
 * counts summing to the input count.
 */
package com.garnolor.epp.importer.core;

public class ImportStatus {

  private long inputIssues;

  private long createdIssues;

  private long updatedIssues;

  private long reopenedIssues;

  private long closedIssues;

  public long getInputIssues() {
    return inputIssues;
  }

  public void setInputIssues(long inputIssues) {
    this.inputIssues = inputIssues;
  }

  public long getCreatedIssues() {
    return createdIssues;
  }

  public void setCreatedIssues(long createdIssues) {
    this.createdIssues = createdIssues;
  }

  public long getUpdatedIssues() {
    return updatedIssues;
  }

  public void setUpdatedIssues(long updatedIssues) {
    this.updatedIssues = updatedIssues;
  }

  public long getReopenedIssues() {
    return reopenedIssues;
  }

  public void setReopenedIssues(long reopenedIssues) {
    this.reopenedIssues = reopenedIssues;
  }

  public long getClosedIssues() {
    return closedIssues;
  }

  public void setClosedIssues(long closedIssues) {
    this.closedIssues = closedIssues;
  }

}
