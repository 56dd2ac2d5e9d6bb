/*
 * Export failure that wraps an underlying cause together with a describing message.
 */
package com.garnolor.epp.exporter.core;

public class ExportRuntimeException extends ExportException {

  private static final long serialVersionUID = 8399927429785064010L;

  public ExportRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
