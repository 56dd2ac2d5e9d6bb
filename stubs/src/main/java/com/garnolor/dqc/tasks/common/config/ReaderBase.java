// Stand-in for the plan engine's reader step base (com.garnolor.dqc.tasks.common.config.ReaderBase).
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.column.ShadowColumnDef;

/**
 * Base of steps that read records from a source and send them through their one output end point
 * "out". The reader works out the output format from its input columns and the shadow columns;
 * it does so each time the host asks for the end points.
 */
public abstract class ReaderBase extends ComplexStepConfigBase implements IValidatedConfigElement {
	protected final EndPoint out = new EndPoint(this, "out", false, false, Integer.MAX_VALUE);
	protected ShadowColumnDef[] shadowColumns = new ShadowColumnDef[0];

	protected ReaderBase(Object parent) {
		super(parent);
	}

	@Override
	public EndPoint[] getEndpoints() {
		recalculateFormat();
		return new EndPoint[] { out };
	}

	/**
	 * Reports input and shadow columns without a name or a type.
	 */
	@Override
	public void validate(IValidationContext ctx, PathContext path) {
		validateColumns(ctx, path.addProperty("inputColumns"), getInputColumns());
		validateColumns(ctx, path.addProperty("shadowColumns"), shadowColumns);
	}

	private void validateColumns(IValidationContext ctx, PathContext path, ColumnDef[] columns) {
		for (int i = 0; i < columns.length; i++) {
			if (StringUtil.trimToNull(columns[i].getName()) == null || columns[i].getType() == null) {
				ctx.addMessage(Severity.ERROR, "tasks.reader.incompleteColumn", new Object[] { columns[i].getName() }, path.addIndex(i));
			}
		}
	}

	/**
	 * The columns read from the source, as configured.
	 */
	protected abstract ColumnDef[] getInputColumns();

	/**
	 * Sets the record format of "out" from the current configuration.
	 */
	protected abstract void recalculateFormat();

	public void setShadowColumns(ShadowColumnDef[] shadowColumns) {
		this.shadowColumns = shadowColumns;
	}
}
