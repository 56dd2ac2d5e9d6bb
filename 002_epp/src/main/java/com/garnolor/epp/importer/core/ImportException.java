/*
 * Abstract checked base for import failures; subclasses choose whether to chain a cause.
 */
package com.garnolor.epp.importer.core;

public abstract class ImportException extends Exception {

  private static final long serialVersionUID = 8338470808021921106L;

  protected ImportException(String message, Throwable cause) {
    super(message, cause);
  }

  protected ImportException(String message) {
    super(message);
  }

}
