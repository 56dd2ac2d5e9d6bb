/*
 * Rebuilds the issue lookup index from stored issue data, as a maintenance task that takes no
 * parameters. createInstance builds an Instance from empty metadata. Its execute hands the run's
 * progress monitor to the data provider's reindexIssues, commits, and reports the count that
 * reindexIssues returns.
 */
package com.garnolor.epp.core.operations.maintenance;

import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.operations.AbstractOperation;
import com.garnolor.epp.core.operations.OperationParameterDescriptor;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Operation that rebuilds index of issues from their data.
 */
public class RebuildIndexOperation extends AbstractOperation implements IMaintenanceOperation {

	private static final String MONITOR_LABEL = "Rebuilding index";

	public RebuildIndexOperation() {
		super("db_index_rebuild", "Rebuild index", "This task rebuilds the lookup index from the data in the database. This operation may take several minutes depending on the amount of the data in the database.\n" +
				"Note that during this operation, the search/filter operations may not be fully accurate.");
	}

	@Override
	public ITaskRunnable createInstance(Map<String, Object> params) {
		// Any supplied parameters are ignored and the metadata is built from an empty map,
		// matching the empty parameter list.
		return new Instance(createTaskMetadata(new HashMap<>()));
	}

	@Override
	public Collection<OperationParameterDescriptor> getParameters() {
		return Collections.emptyList();
	}

	@Override
	public boolean requiresExplicitConfirmation() {
		return false;
	}

	private static class Instance implements ITaskRunnable {

		private TaskMetadata metadata;

		private Instance(TaskMetadata metadata) {
			this.metadata = metadata;
		}

		@Override
		public void execute(IBackgroundRunContext runContext,
				DqitUser user) throws Exception {
			IDataProvider dataProvider = runContext.getInstanceContext().getDataProvider();
			IProgressMonitor monitor = runContext.getProgressMonitor();
			// The provider drives the monitor itself under MONITOR_LABEL, so this task begins no
			// task on the monitor.
			long total = dataProvider.reindexIssues(monitor, MONITOR_LABEL);
			// The commit runs only after reindexing returns normally; an exception from
			// reindexIssues skips it.
			dataProvider.commit();
			runContext.addResultValue("reindexed", Long.valueOf(total));
		}

		@Override
		public TaskMetadata getMetadata() {
			return metadata;
		}

		@Override
		public void dispose() {
		}

	}

}
