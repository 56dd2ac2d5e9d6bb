// Stand-in for the persistence layer's WHERE/ORDER BY builder (com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition).
package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The restriction and order of a select: a tree of expressions made by the create methods, with
 * one root, and the order-by columns. Literals become statement parameters.
 * <p>
 * Binary operators: "=", "!=", "&gt;", "&gt;=", "&lt;", "&lt;=", and, with a literal on the right,
 * "contains", "not contains", "begins with" and "ends with".
 */
public class RdmFilterDefinition {

	public interface IRdmExpression {
	}

	public interface IRdmFilterExpression extends IRdmExpression {
	}

	public interface IRdmMultiOperator extends IRdmFilterExpression {
		void addExpression(IRdmFilterExpression e);
	}

	/** Operator: SQL operator, then LIKE prefix and suffix (null for a comparison). */
	private static final Map<String, String[]> OPERATORS = new HashMap<>();

	static {
		operator("=", "=", null, null);
		operator("!=", "<>", null, null);
		operator(">", ">", null, null);
		operator(">=", ">=", null, null);
		operator("<", "<", null, null);
		operator("<=", "<=", null, null);
		operator("contains", "LIKE", "%", "%");
		operator("not contains", "NOT LIKE", "%", "%");
		operator("begins with", "LIKE", "", "%");
		operator("ends with", "LIKE", "%", "");
	}

	private static void operator(String name, String sql, String prefix, String suffix) {
		OPERATORS.put(name, new String[] {sql, prefix, suffix});
	}

	private Expr root;
	private final List<String> orderBy = new ArrayList<>();

	/**
	 * A group joining its expressions with "and" or "or"; an empty group is true for "and" and
	 * false for "or".
	 */
	public IRdmMultiOperator createMultiOperator(String op) {
		String joiner = op.trim().toUpperCase();
		if (!joiner.equals("AND") && !joiner.equals("OR")) {
			throw new IllegalArgumentException("Unknown multi operator " + op);
		}
		return new Multi(joiner);
	}

	/**
	 * The column; not case sensitive compares a STRING column in lower case.
	 */
	public IRdmExpression createColumnExpression(IRdmTableNaturalColumn col, boolean caseSensitive) {
		String sql = !caseSensitive && col.getType() == RdmColumnType.STRING ? "LOWER(" + col.getName() + ")" : col.getName();
		return (Expr) (sb, params) -> sb.append(sql);
	}

	/**
	 * A value converted to the column type (numbers from Number or text, datetimes from Date or
	 * epoch milliseconds); not case sensitive lowers a string.
	 */
	public IRdmExpression createLiteralExpression(Object value, RdmColumnType type, boolean caseSensitive) {
		return new Literal(convert(value, type, caseSensitive));
	}

	public IRdmFilterExpression createBinaryOperator(String op, IRdmExpression left, IRdmExpression right) {
		String[] o = OPERATORS.get(op);
		if (o == null) {
			throw new IllegalArgumentException("Unknown operator " + op);
		}
		if (o[1] != null && !(right instanceof Literal)) {
			throw new IllegalArgumentException("Operator " + op + " needs a literal");
		}
		return (Expr) (sb, params) -> {
			((Expr) left).sql(sb, params);
			sb.append(' ').append(o[0]).append(' ');
			if (o[1] == null) {
				((Expr) right).sql(sb, params);
			} else {
				String v = String.valueOf(((Literal) right).value);
				params.add(o[1] + v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + o[2]);
				sb.append("? ESCAPE '\\'");
			}
		};
	}

	public IRdmFilterExpression createIsEmptyOperator(IRdmExpression e) {
		return (Expr) (sb, params) -> {
			((Expr) e).sql(sb, params);
			sb.append(" IS NULL");
		};
	}

	public IRdmFilterExpression createIsNotEmptyOperator(IRdmExpression e) {
		return (Expr) (sb, params) -> {
			((Expr) e).sql(sb, params);
			sb.append(" IS NOT NULL");
		};
	}

	public void setRootExpression(IRdmFilterExpression e) {
		root = (Expr) e;
	}

	public void addColumnOrderBy(IRdmTableNaturalColumn col, boolean ascending) {
		orderBy.add(col.getName() + (ascending ? " ASC" : " DESC"));
	}

	/**
	 * The condition of the root expression ("" without one); its values are added to params.
	 */
	public String getWhereClause(List<Object> params) {
		if (root == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		root.sql(sb, params);
		return sb.toString();
	}

	/**
	 * The order-by list ("" without one).
	 */
	public String getOrderByClause() {
		return String.join(", ", orderBy);
	}

	private static Object convert(Object value, RdmColumnType type, boolean caseSensitive) {
		if (value == null) {
			return null;
		}
		switch (type) {
			case STRING:
				return caseSensitive ? value.toString() : value.toString().toLowerCase();
			case INTEGER:
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			case LONG_INTEGER:
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case FLOAT:
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
			default:
				return new Timestamp(value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
		}
	}

	/**
	 * Every expression writes its SQL and adds its parameter values in order.
	 */
	private interface Expr extends IRdmFilterExpression {
		void sql(StringBuilder sb, List<Object> params);
	}

	private static class Literal implements Expr {
		private final Object value;

		Literal(Object value) {
			this.value = value;
		}

		@Override
		public void sql(StringBuilder sb, List<Object> params) {
			sb.append('?');
			params.add(value);
		}
	}

	private static class Multi implements Expr, IRdmMultiOperator {
		private final String joiner;
		private final List<Expr> items = new ArrayList<>();

		Multi(String joiner) {
			this.joiner = joiner;
		}

		@Override
		public void addExpression(IRdmFilterExpression e) {
			items.add((Expr) e);
		}

		@Override
		public void sql(StringBuilder sb, List<Object> params) {
			if (items.isEmpty()) {
				sb.append(joiner.equals("AND") ? "1 = 1" : "1 = 2");
				return;
			}
			sb.append('(');
			for (int i = 0; i < items.size(); i++) {
				if (i > 0) {
					sb.append(' ').append(joiner).append(' ');
				}
				items.get(i).sql(sb, params);
			}
			sb.append(')');
		}
	}
}
