/*
 * Checked import failure that carries only a message, with no underlying cause.
 */
package com.garnolor.epp.importer.core;

public class ImportCheckException extends ImportException {

  private static final long serialVersionUID = -4838365010227700347L;

  public ImportCheckException(String msg) {
    super(msg);
  }

}
