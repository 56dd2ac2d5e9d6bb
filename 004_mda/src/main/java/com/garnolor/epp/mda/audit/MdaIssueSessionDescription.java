/*
 * Holds who performed an audited issue action, the operation code and the remote address. All
 * three are fixed at construction, since no setters exist, and are read back through the
 * session-description getters.
 */
package com.garnolor.epp.mda.audit;

import com.garnolor.auditing.bus.IEventSessionDescription;

public class MdaIssueSessionDescription implements IEventSessionDescription {
  private final String username;
  private final String remoteAddress;
  private String operation;

  public MdaIssueSessionDescription(String username, String operation, String remoteAddress) {
    this.username = username;
    this.remoteAddress = remoteAddress;
    this.operation = operation;
  }

  public String getUsername() {
    return this.username;
  }

  public String getRemoteAddress() {
    return this.remoteAddress;
  }

  public String getOperation() {
    return operation;
  }
}
