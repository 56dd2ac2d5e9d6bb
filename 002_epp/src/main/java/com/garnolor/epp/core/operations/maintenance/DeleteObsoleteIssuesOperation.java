/*
 * Deletes closed issues whose last change is older than a given number of days. The operation
 * describes the task and its one integer parameter, and createInstance wraps the task metadata in
 * an Instance. Its execute works in two passes. First it visits the closed issues and writes the
 * ids of old enough ones to an ObjectStore. Then it reads the ids back, deletes each one and
 * commits once, rolling back on failure. Progress is split ten to ninety between the two passes.
 */
package com.garnolor.epp.core.operations.maintenance;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.progress.IProgressMonitor;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IIssueVisitor;
import com.garnolor.epp.core.data.IssueMasterStatus;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.operations.AbstractOperation;
import com.garnolor.epp.core.operations.OperationParameterDescriptor;
import com.garnolor.epp.core.operations.tasks.TaskMetadata;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Operation deletion of obsolete issues, i.e., the issues that are reported as fixed from source systems
 * or that have been manually deactivated.
 */
public class DeleteObsoleteIssuesOperation extends AbstractOperation implements IMaintenanceOperation {

	private static final String ID = "delete_obsolete_issues";
	private static final String PARAM_NAME_MIN_AGE = "p_min_age";
	private static final String PARAM_LABEL_MIN_AGE = "Minimal age in days";
	/**
	 * Integer parameter with 30 as its default value; execute looks it up in the task metadata
	 * under this name.
	 */
	private static final OperationParameterDescriptor PARAM_MIN_AGE = new OperationParameterDescriptor(PARAM_NAME_MIN_AGE, PARAM_LABEL_MIN_AGE, Integer.class, Boolean.TRUE, 30);

	public DeleteObsoleteIssuesOperation() {
		super(ID, "Delete deactivated issues", "Deletes deactivated issues, i.e., the issues that are reported as fixed from the source systems or that have been manually deactivated.\n" +
				"The age parameter defines how long must an issue be inactive to be considered for deletion.");
	}

	@Override
	public Collection<OperationParameterDescriptor> getParameters() {
		return Collections.singletonList(PARAM_MIN_AGE);
	}

	@Override
	public ITaskRunnable createInstance(Map<String, Object> parameters) {
		return new Instance(createTaskMetadata(parameters));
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
		public TaskMetadata getMetadata() {
			return metadata;
		}

		private Date calculateDateLimit(Integer ageDays) {
			// The cast to long comes before the multiplication, so the product cannot overflow
			// int: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms, which is above the int
			// maximum of 2,147,483,647.
			long millisBack = ((long)ageDays) * 24L * 60L * 60L * 1000L;
			return new Date(System.currentTimeMillis() - millisBack);
		}

		@Override
		public void execute(
				IBackgroundRunContext runContext,
				DqitUser user) throws Exception {

			// first select the issues to be removed
			IDataProvider dataProvider = runContext.getInstanceContext().getDataProvider();
			IIssueSearchParameters params = new IssueSearchParameters();
			params.put("master_status", IssueMasterStatus.CLOSED.getNumericValue());

			ITemporaryFileProvider tempProvider = DefaultTemporaryFileProvider.getInstance();

			ObjectStore<Long> idStore = new ObjectStore<>(1000, SerializerFactory.getSerializer(Long.class), tempProvider);
			final Date dateLimit = calculateDateLimit((Integer)metadata.getTaskParameter(PARAM_NAME_MIN_AGE).getValue());

			IProgressMonitor topMonitor = runContext.getProgressMonitor();
			topMonitor.beginTask("Deleting obsolete issues", 100L);
			try {

			int total = dataProvider.countIssues(params);

			final IProgressMonitor readMonitor = topMonitor.createSubProgress(10);
			readMonitor.beginTask("Selecting issues", (long)total);

			// Ids are only collected here and deleted afterwards, so nothing is deleted while the
			// provider is iterating issues.
			dataProvider.visitIssues(new IIssueVisitor() {
				@Override
				public void visit(IIssue issue) {
					// Once the run is cancelled, each further issue is skipped without being
					// counted or stored.
					if(runContext.isCancelled()) {
						return;
					}
					try {
						readMonitor.worked(1L);
						Date lastChange = issue.getLastChangeTimestamp();
						// Only issues changed strictly before the limit qualify; an issue changed
						// exactly at the limit is kept.
						if(lastChange.before(dateLimit)) {
							idStore.write(issue.getId());
						}
					} catch(IOException e) {
						// visit declares no checked exceptions, so a failure writing to the store
						// is rethrown unchecked.
						throw new IllegalStateException("Problem determining the issues to be removed", e);
					}
				}
			}, params, 0, Integer.MAX_VALUE, false, null, false);

			readMonitor.done();

			deleteIssues(dataProvider, idStore, topMonitor.createSubProgress(90));
			runContext.addResultValue("deleted", idStore.size());
			} finally {
				topMonitor.done();
				// Errors from closing are swallowed so they cannot replace an exception already
				// thrown from the body.
				try { idStore.close(); } catch(Throwable e) {
				}
			}
		}

		private void deleteIssues(IDataProvider dataProvider, ObjectStore<Long> idStore, IProgressMonitor deleteMonitor) throws IOException, Exception {
			long elementsToDelete = idStore.size();
			// One extra unit is reserved for the commit, so 5 ids give 6 units and an empty store
			// still gives 1.
			deleteMonitor.beginTask("Deleting issues", elementsToDelete + 1L);
			idStore.rewind();
			// Set only after the commit succeeds, so an exception from any delete or from the
			// commit rolls back every deletion in this pass.
			boolean dataOk = false;
			try {
				Long id = null;
				while((id = idStore.read()) != null) {
					dataProvider.deleteIssue(id, null);
					deleteMonitor.worked(1L);
				}
				dataProvider.commit();
				deleteMonitor.worked(1L);
				dataOk = true;
			} finally {
				if(!dataOk) {
					dataProvider.rollback();
				}
			}

			deleteMonitor.done();
		}

		@Override
		public void dispose() {
		}

	}

}
