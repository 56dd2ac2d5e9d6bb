// Stand-in for the persistence layer's JDBC implementation (behind com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer).
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.dblayer.register.TablesDbRegister;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Runs selects over JDBC. The total is counted with SELECT COUNT(*) over the filtered select; the
 * page is cut with OFFSET ? ROWS FETCH NEXT ? ROWS ONLY.
 */
class RdmPersistenceLayer implements IRdmPersistenceLayer {

	private final DataSource ds;
	private final TablesDbRegister register;

	RdmPersistenceLayer(DataSource ds, TablesDbRegister register) {
		this.ds = ds;
		this.register = register;
	}

	@Override
	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectBuilder() {
		return new Builder();
	}

	@Override
	public IRdmSelect createSelect(IRdmStatements.IRdmSqlSelectBuilder builder) {
		return new Select((Builder) builder);
	}

	@Override
	public void ensureExistingTable(RdmPhysicalTable table) throws RdmSqlException {
		Set<String> names;
		try {
			names = register.getColumnNames(table.getName());
		} catch (SQLException e) {
			throw new RdmSqlException("Table " + table.getName() + " is not available: " + e.getMessage(), e);
		}
		for (IRdmTableNaturalColumn c : table.getColumns()) {
			if (!names.contains(c.getName())) {
				throw new RdmSqlException("Table " + table.getName() + " has no column " + c.getName(), null);
			}
		}
	}

	private static class Builder implements IRdmStatements.IRdmSqlSelectBuilder {
		private final StringBuilder sql = new StringBuilder();
		private final List<IRdmTableNaturalColumn> columns = new ArrayList<>();

		@Override
		public IRdmStatements.IRdmSqlSelectBuilder append(String s) {
			sql.append(s);
			return this;
		}

		@Override
		public void registerColumn(IRdmTableNaturalColumn col) {
			columns.add(col);
		}
	}

	private class Select implements IRdmSelect {
		private final Builder builder;
		private RdmFilterDefinition filter = new RdmFilterDefinition();
		private int offset;
		private int count = -1;

		Select(Builder builder) {
			this.builder = builder;
		}

		@Override
		public RdmFilterDefinition createFilter(int offset, int count) {
			this.offset = offset;
			this.count = count;
			filter = new RdmFilterDefinition();
			return filter;
		}

		@Override
		public List<IRdmRow> select(long[] outCount, RdmNullMonitoring mon) throws RdmSqlException {
			List<Object> params = new ArrayList<>();
			String where = filter.getWhereClause(params);
			String sql = builder.sql + (where.isEmpty() ? "" : " where " + where);
			String order = filter.getOrderByClause();
			List<Object> pageParams = new ArrayList<>(params);
			StringBuilder page = new StringBuilder(sql).append(order.isEmpty() ? "" : " order by " + order);
			page.append(" offset ? rows");
			pageParams.add(Math.max(0, offset));
			if (count >= 0) {
				page.append(" fetch next ? rows only");
				pageParams.add(count);
			}
			try (Connection c = ds.getConnection()) {
				try (PreparedStatement ps = prepare(c, "select count(*) from (" + sql + ") t", params);
						ResultSet rs = ps.executeQuery()) {
					rs.next();
					outCount[0] = rs.getLong(1);
				}
				List<IRdmRow> rows = new ArrayList<>();
				try (PreparedStatement ps = prepare(c, page.toString(), pageParams); ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						rows.add(readRow(rs));
					}
				}
				return rows;
			} catch (SQLException e) {
				throw new RdmSqlException("Select failed: " + e.getMessage(), e);
			}
		}

		private PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
			PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps;
		}

		private IRdmRow readRow(ResultSet rs) throws SQLException {
			Map<IRdmTableNaturalColumn, Object> values = new HashMap<>();
			for (IRdmTableNaturalColumn col : builder.columns) {
				Object v;
				switch (col.getType()) {
					case STRING:
						v = rs.getString(col.getName());
						break;
					case INTEGER:
						v = rs.getInt(col.getName());
						break;
					case LONG_INTEGER:
						v = rs.getLong(col.getName());
						break;
					case FLOAT:
						v = rs.getDouble(col.getName());
						break;
					default:
						Timestamp ts = rs.getTimestamp(col.getName());
						v = ts == null ? null : new Date(ts.getTime());
				}
				values.put(col, rs.wasNull() ? null : v);
			}
			return new Row(values);
		}
	}

	private static class Row implements IRdmRow {
		private final Map<IRdmTableNaturalColumn, Object> values;

		Row(Map<IRdmTableNaturalColumn, Object> values) {
			this.values = values;
		}

		@Override
		public String getString(IRdmTableNaturalColumn c) {
			return (String) values.get(c);
		}

		@Override
		public Long getLong(IRdmTableNaturalColumn c) {
			return (Long) values.get(c);
		}

		@Override
		public Integer getInteger(IRdmTableNaturalColumn c) {
			return (Integer) values.get(c);
		}

		@Override
		public Double getDouble(IRdmTableNaturalColumn c) {
			return (Double) values.get(c);
		}

		@Override
		public Date getDatetime(IRdmTableNaturalColumn c) {
			return (Date) values.get(c);
		}
	}
}
