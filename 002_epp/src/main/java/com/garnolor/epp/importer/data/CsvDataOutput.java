/*
 * Writes issue export rows as UTF-8 text lines of semicolon-separated, double-quoted fields ending
 * in CRLF, with the header row written first. At most one row is pending at a time: createNewRow
 * writes out the previous row and hands out a fresh one. The last row is written in dispose, which
 * then flushes and closes the writer. Column names are matched case-insensitively by upper-casing
 * both the header names and the names passed to setValue.
 */
package com.garnolor.epp.importer.data;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.md.exporter.IIssueExportRow;
import com.garnolor.epp.core.md.exporter.IIssueExportWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class CsvDataOutput implements IIssueExportWriter {
  public CsvDataOutput(OutputStream os, String[] columnNames) throws IOException {
    this.numColumns = columnNames.length;
    this.writer = new OutputStreamWriter(new BufferedOutputStream(os), "UTF-8");
    for (int i = 0; i < columnNames.length; i++) {
      // If two names are equal after upper-casing, the later position wins.
      this.nameToPosition.put(columnNames[i].toUpperCase(), i);
    }
    dumpRow(columnNames);
  }

  @Override
  public IIssueExportRow createNewRow() {
    try {
      maybeEmit();
    } catch (IOException e) {
      throw new WrappingRuntimeException("Failed to write row: " + e.toString(), e);
    }
    row = new CsvRow();
    return row;
  }

  /**
   * The finally block clears row even when the write fails, so a failed row is not written again
   * by a later call.
   */
  private void maybeEmit() throws IOException {
    if (row == null) {
      return;
    }
    try {
      dumpRow(row.data);
    } finally {
      row = null;
    }
  }

  /**
   * Every field is quoted and embedded quotes are doubled, so the value a"b is written as "a""b".
   * A null value, including any column never set, is written as "".
   */
  private void dumpRow(String[] data) throws IOException {
    boolean first = true;
    StringBuilder sb = new StringBuilder();
    for (String val : data) {
      if (first) {
        first = false;
      } else {
        sb.append(';');
      }
      sb.append('\"');
      if (val != null) {
        sb.append(StringUtil.strReplace(val, "\"", "\"\""));
      }
      sb.append('\"');
    }
    sb.append("\r\n");
    writer.write(sb.toString());
  }

  @Override
  public void dispose() {
    // A close failure is rethrown only if flushing succeeded, so it never hides the flush
    // exception that is already propagating.
    boolean ok = false;

    try {
      maybeEmit();
      writer.flush();
      ok = true;
    } catch (IOException e) {
      throw new WrappingRuntimeException("failed to flush output: " + e.toString(), e);
    } finally {
      try {
        writer.close();
      } catch (Throwable t) {
        if (ok) {
          throw new WrappingRuntimeException("failed to close stream: " + t.toString(), t);
        }
      }
    }
  }

  private Writer writer;
  private final int numColumns;
  private final Map<String, Integer> nameToPosition = new HashMap<>();
  private CsvRow row;

  private class CsvRow implements IIssueExportRow {
    /**
     * The array is sized to the header, so every row has exactly as many fields as the header.
     */
    private String[] data = new String[numColumns];

    @Override
    public void setValue(String columnName, Object value) {
      AssertUtil.assertNotNull(columnName, "no column name!");
      Integer i = nameToPosition.get(columnName.toUpperCase());
      if (i == null) {
        throw new IllegalStateException("Column '" + columnName + "' not found in the exported file");
      }
      String val = null;
      if (value != null) {
        val = value.toString();
      }
      data[i] = val;
    }
  }
}
