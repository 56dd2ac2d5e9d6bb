/*
 * Import failure that always wraps an underlying cause, with or without an explicit message.
 */
package com.garnolor.epp.importer.core;

import com.garnolor.dqc.commons.util.ExceptionUtil;

public class ImportRuntimeException extends ImportException {

  private static final long serialVersionUID = 5002413378312929686L;

  public ImportRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Builds the message from the cause through `ExceptionUtil`, so the same throwable supplies both
   * text and chained cause.
   */
  public ImportRuntimeException(Throwable t) {
    this(ExceptionUtil.getExceptionMessage(t), t);
  }

}
