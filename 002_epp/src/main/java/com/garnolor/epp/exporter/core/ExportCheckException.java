/*
 * Checked export failure that carries only a message, with no underlying cause.
 */
package com.garnolor.epp.exporter.core;

public class ExportCheckException extends ExportException {

  private static final long serialVersionUID = -4481563754336014676L;

  public ExportCheckException(String msg) {
    super(msg);
  }

}
