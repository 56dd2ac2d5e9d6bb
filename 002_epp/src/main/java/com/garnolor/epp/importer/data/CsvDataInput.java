/*
 * Reads a semicolon-separated, double-quoted UTF-8 file as a stream of issue rows. The constructor
 * reads the header line, maps each trimmed, lower-cased header name to its field position, and
 * leaves the line provider open for the data lines. Each iterator pulls further lines from that
 * one shared provider. It checks each line's field count and skips rows the validator rejects,
 * logging one warning per message; closeMode selects the lighter close check. Because iterators
 * share the provider, a second iterator continues where the first stopped instead of restarting,
 * and dispose closes the provider.
 */
package com.garnolor.epp.importer.data;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.operations.ITaskLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsvDataInput implements IIssueDataInput {
  public CsvDataInput(File csvFile, ITaskLogger logger, boolean closeMode) throws IOException {
    this.logger = logger;

    this.lp = new CSVLineProvider(64 * 1024, "\n", ";", "\"", "\"");
    this.lp.open(new FileInputStream(csvFile), "UTF-8", false);

    ParsedLine line = null;
    try {
      line = lp.readLine();
    } finally {
      // The file stays open only for a header that was read well.
      if (line == null || line.getStatus() != 0) {
        lp.close();
      }
    }
    if (line == null) {
      throw new IllegalStateException("The input CSV does not contain header");
    }
    if (line.getStatus() != 0) {
      throw new IllegalStateException("An error occurred during reading of header line");
    }

    // Header names are trimmed and lower-cased before being stored. If two names match after
    // folding, for example "Issue_System" and "issue_system ", the later position overwrites the
    // earlier one in the map.
    final String[] columnNames = line.getData();
    // The raw header field count is the exact count every data line must have, including columns
    // whose names collided.
    lineLength = columnNames.length;
    for (int i = 0; i < columnNames.length; i++) {
      String name = columnNames[i].trim();
      columnMap.put(name.toLowerCase(), i);
    }
    this.closeMode = closeMode;
  }

  @Override
  public Set<String> getColumns() {
    // Callers see the lower-cased keys, so a header of "ISSUE_SYSTEM" is reported as
    // "issue_system".
    return Collections.unmodifiableSet(columnMap.keySet());
  }

  @Override
  public Iterator<IDataRow> iterator() {
    // Construction reads ahead at once, so merely creating an iterator consumes lines from the
    // shared provider.
    return new LineIterator(closeMode);
  }

  @Override
  public void dispose() throws Exception {
    lp.close();
  }

  private final Map<String, Integer> columnMap = new HashMap<>();
  private final CSVLineProvider lp;
  private final int lineLength;
  private final ITaskLogger logger;
  private final boolean closeMode;

  /**
   * This is a look-ahead iterator: row holds the next valid row, or null once input ends, so
   * hasNext needs no I/O.
   */
  private class LineIterator implements Iterator<IDataRow> {
    private final boolean closeMode;

    private LineIterator(boolean closeMode) {
      this.closeMode = closeMode;
      readRow();
    }

    @Override
    public boolean hasNext() {
      return row != null;
    }

    @Override
    public IDataRow next() {
      if (row == null) {
        throw new IllegalStateException("cannot call next() if hasNext() == false");
      }
      IDataRow ret = row;
      readRow();
      return ret;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove() is not valid here");
    }

    /**
     * Loops until it finds a row that passes validation or reaches end of input. Rows that fail
     * validation are consumed and dropped. A line with a read error or the wrong field count
     * throws and ends the iteration instead of being skipped, and I/O errors are rethrown
     * unchecked.
     */
    private void readRow() {
      ParsedLine line;
      do {
        try {
          line = lp.readLine();
        } catch (IOException e) {
          throw new WrappingRuntimeException( "Problem reading line from the CSV file: " + e.toString(), e);
        }
        if (line == null) {
          row = null;
          return;
        }
        // The counter starts at 1 for the header, so the first data line is reported as line #2.
        lineNum++;
        if (line.getStatus() != 0) {
          throw new IllegalStateException("Problem reading line #" + lineNum);
        }

        String[] data = line.getData();
        if (data.length != lineLength) {
          throw new IllegalStateException("Line #" + lineNum + " contains " + data.length + " fields, but " + lineLength + " were expected.");
        }
        row = new DataRow(data);
      } while (!isValid(row));
    }

    private boolean isValid(IDataRow row) {
      List<String> errors = new ArrayList<>();

      if (closeMode) {
        DataRowValidator.validateToClose(row, lineNum, errors);
      } else {
        DataRowValidator.validate(row, lineNum, errors);
      }
      if (!errors.isEmpty()) {
        for (String error : errors) {
          logger.logWarning(error);
        }
        return false;
      }

      return true;
    }

    private IDataRow row;
    private int lineNum = 1;
  }

  private class DataRow implements IDataRow {
    public DataRow(String[] data) {
      this.data = data;
    }

    @Override
    public String getValue(String columnName) {
      AssertUtil.assertNotNull(columnName, "null column name");

      // The lookup is case-insensitive through the lower-cased map, and an unknown column yields
      // null rather than an error. The index is always within data, because each row was checked
      // against the header length.
      final Integer i = columnMap.get(columnName.toLowerCase());
      if (i == null) {
        return null;
      }
      return data[i].trim();
    }

    private final String[] data;
  }
}
