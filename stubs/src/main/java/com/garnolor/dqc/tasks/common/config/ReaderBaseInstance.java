// Stand-in for the plan engine's running reader step base (com.garnolor.dqc.tasks.common.config.ReaderBaseInstance).
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.tasks.common.column.ShadowColumnDef;

/**
 * Base of running reader steps: fills the shadow columns of a record from their sources.
 */
public abstract class ReaderBaseInstance implements IComplexStep {
	private final Binding[] sources;
	private final Binding[] targets;

	protected ReaderBaseInstance(ReaderBase cfg, IAlgorithmContext ctx) throws Exception {
		IRecordFormat fmt = cfg.out.getRecordFormat();
		sources = new Binding[cfg.shadowColumns.length];
		targets = new Binding[sources.length];
		for (int i = 0; i < sources.length; i++) {
			ShadowColumnDef col = cfg.shadowColumns[i];
			sources[i] = fmt.createBinding(col.getSource(), AccessMode.READ);
			targets[i] = fmt.createBinding(col.getName(), AccessMode.RW);
		}
	}

	/**
	 * Call once every other value of the record is set.
	 */
	protected void evaluateShadowColumns(IRecord rec) {
		for (int i = 0; i < sources.length; i++) {
			targets[i].set(rec, sources[i].get(rec));
		}
	}
}
