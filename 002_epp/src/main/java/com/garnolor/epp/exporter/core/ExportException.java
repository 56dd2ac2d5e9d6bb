/*
 * Abstract checked base for export failures; subclasses choose whether to chain a cause.
 */
package com.garnolor.epp.exporter.core;

public abstract class ExportException extends Exception {

  private static final long serialVersionUID = 8338470808021921106L;

  protected ExportException(String message, Throwable cause) {
    super(message, cause);
  }

  protected ExportException(String message) {
    super(message);
  }

}
