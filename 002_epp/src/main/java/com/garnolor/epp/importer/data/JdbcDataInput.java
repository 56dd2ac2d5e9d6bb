/*
 * Adapts a JDBC ResultSet into issue rows using a positional mapping: entry i names the field for
 * result column i+1, and a null entry skips that column. The constructor rejects an empty mapping,
 * duplicate names, any missing required name, and a result set with fewer columns than the
 * mapping. Only one iterator can be created, since all rows come from the one cursor. The iterator
 * advances the cursor one row ahead so hasNext returns a stored flag, and each row read is checked
 * by the validator, with problems logged as warnings.
 */
package com.garnolor.epp.importer.data;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.epp.core.md.importer.IDataRow;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.operations.ITaskLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JdbcDataInput implements IIssueDataInput {
  private final Set<String> columnSet = new HashSet<>();
  private final String[] columns;
  private final ResultSet rs;
  /**
   * Set by the first iterator() call and never reset, so any later call throws.
   */
  private boolean inProgress = false;
  private final ITaskLogger logger;

  public JdbcDataInput(ResultSet resultSet, String[] columnMapping, ITaskLogger logger) throws SQLException {
    this.logger = logger;
    if (columnMapping == null || columnMapping.length == 0) {
      throw new IllegalStateException("Missing column mapping info");
    }

    Set<String> requiredNotDefined = new HashSet<>();
    requiredNotDefined.addAll(Arrays.asList(DataRowValidator.REQUIRED_COLUMNS));

    for (int i = 0; i < columnMapping.length; i++) {
      if (columnMapping[i] == null) {
        continue;
      }
      // Names are compared exactly and case-sensitively, unlike the CSV input, so "Issue_System"
      // does not satisfy the required "issue_system".
      if (columnSet.contains(columnMapping[i])) {
        throw new IllegalStateException("Duplicated column '" + columnMapping[i] + "' in the column mappings");
      }
      columnSet.add(columnMapping[i]);
      requiredNotDefined.remove(columnMapping[i]);
    }

    if (requiredNotDefined.size() > 0) {
      String missingCols = StringUtil.join(requiredNotDefined.toArray(new String[requiredNotDefined.size()]), ",");
      throw new IllegalStateException("Missing required fields in the mapping [" + missingCols + "]");
    }

    int rsColCount = resultSet.getMetaData().getColumnCount();
    // Extra result-set columns beyond the mapping are ignored. For example, a 7-column result with
    // a 5-entry mapping passes and columns 6 and 7 are never read.
    if (rsColCount < columnMapping.length) {
      throw new IllegalStateException("Not enough columns in the result set (" + rsColCount + "), column mapping defines " + columnMapping.length + " columns");
    }

    this.columns = columnMapping;
    this.rs = resultSet;
  }

  @Override
  public Iterator<IDataRow> iterator() {
    if (!inProgress) {
      inProgress = true;
      return new JdbcIterator(rs, columns, logger);
    }
    throw new IllegalStateException("Iterator has already been created, cannot create another one.");
  }

  @Override
  public Set<String> getColumns() {
    return Collections.unmodifiableSet(columnSet);
  }

  @Override
  public void dispose() throws Exception {
    SqlUtils.safeResultSetClose(rs);
  }

  private static class JdbcIterator implements Iterator<IDataRow> {

    private final String[] columns;
    private final ResultSet rs;
    private final ITaskLogger logger;
    private boolean hasNext;
    /**
     * Incremented before validation, so the first row is reported as line #1.
     */
    private int lineNumber = 0;

    private JdbcIterator(ResultSet rs, String[] columnMappings, ITaskLogger logger) {
      this.logger = logger;
      this.rs = rs;
      this.columns = columnMappings;
      // Advances to the first row now, so hasNext is correct before any next call.
      readHasNext();
    }

    private void readHasNext() {
      try {
        hasNext = rs.next();
      } catch (SQLException e) {
        throw new WrappingRuntimeException(e);
      }
    }

    @Override
    public boolean hasNext() {
      return hasNext;
    }

    /**
     * next has no end check of its own, so callers must consult hasNext first. The cursor is
     * advanced only after the current row's values are copied out.
     */
    @Override
    public IDataRow next() {
      IDataRow row = readColumnValues();
      readHasNext();
      return row;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Operation is not supported");
    }

    private IDataRow readColumnValues() {
      try {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
          if (columns[i] == null) {
            continue;
          }
          // JDBC column indexes are 1-based, hence i + 1 for mapping entry i.
          String val = rs.getString(i + 1);
          fields.put(columns[i], val);
        }
        lineNumber++;

        IDataRow row = new DataRow(fields);
        isValid(row);

        return row;
      } catch (SQLException e) {
        throw new WrappingRuntimeException(e);
      }
    }

    private boolean isValid(IDataRow row) {
      List<String> errors = new ArrayList<>();

      DataRowValidator.validate(row, lineNumber, errors);

      if (!errors.isEmpty()) {
        for (String error : errors) {
          logger.logWarning(error);
        }
        return false;
      }

      return true;
    }

  }

  private static class DataRow implements IDataRow {
    private DataRow(Map<String, String> map) {
      this.map.putAll(map);
    }

    @Override
    public String getValue(String columnName) {
      // The lookup is exact and case-sensitive. An unmapped column and an SQL NULL both yield
      // null, and values are returned untrimmed.
      return map.get(columnName);
    }

    private Map<String, String> map = new HashMap<>();
  }
}
