/*
 * Three import modes; the enum declares no behaviour itself, so callers decide per constant.
 */
package com.garnolor.epp.importer.core;

public enum ImportMode {

  FULL, UPSERT, CLOSE;

}
