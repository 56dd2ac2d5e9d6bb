// Stand-in for the MDA web application's table filter (com.garnolor.mda.client.services.to.data.filters.MdaTableFilterTO).
package com.garnolor.mda.client.services.to.data.filters;

import com.garnolor.mda.client.services.to.data.MdaColumnIdTO;
import com.garnolor.mda.client.services.to.data.MdaTypedDataObjectTO;

/**
 * Column conditions (joined by AND, or by OR if so flagged) and the sort orders of a table.
 */
public class MdaTableFilterTO {
	private final MdaTableColumnFilterTO[] andConditions;
	private final MdaTableOrderTO[] orders;
	private final boolean sqlConditionsJoinedByOr;

	public MdaTableFilterTO(MdaTableColumnFilterTO[] andConditions, MdaTableOrderTO[] orders, boolean sqlConditionsJoinedByOr) {
		this.andConditions = andConditions;
		this.orders = orders;
		this.sqlConditionsJoinedByOr = sqlConditionsJoinedByOr;
	}

	public MdaTableColumnFilterTO[] getAndConditions() {
		return andConditions;
	}

	public MdaTableOrderTO[] getOrders() {
		return orders;
	}

	public boolean isSqlConditionsJoinedByOr() {
		return sqlConditionsJoinedByOr;
	}

	/**
	 * A condition on one column: an operator name and its operands.
	 */
	public static class MdaTableColumnFilterTO {
		private final String operator;
		private final MdaColumnIdTO op1;
		private final Operand[] operands;

		public MdaTableColumnFilterTO(String operator, MdaColumnIdTO op1, Operand... operands) {
			this.operator = operator;
			this.op1 = op1;
			this.operands = operands;
		}

		public String getOperator() {
			return operator;
		}

		public MdaColumnIdTO getOp1() {
			return op1;
		}

		public Operand[] getOperands() {
			return operands;
		}
	}

	/**
	 * A value compared with a column, with or without regard to case.
	 */
	public static class Operand {
		private final MdaTypedDataObjectTO value;
		private final boolean caseSensitive;

		public Operand(MdaTypedDataObjectTO value, boolean caseSensitive) {
			this.value = value;
			this.caseSensitive = caseSensitive;
		}

		public MdaTypedDataObjectTO getValue() {
			return value;
		}

		public boolean isCaseSensitive() {
			return caseSensitive;
		}
	}

	/**
	 * Sort by one column, ascending unless desc.
	 */
	public static class MdaTableOrderTO {
		private final String columnName;
		private final boolean desc;

		public MdaTableOrderTO(String columnName, boolean desc) {
			this.columnName = columnName;
			this.desc = desc;
		}

		public String getColumnName() {
			return columnName;
		}

		public boolean isDesc() {
			return desc;
		}
	}
}
