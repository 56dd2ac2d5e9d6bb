/*
 * Runs a CSV issue import as a background task. The constructors record the input file, an
 * optional temporary file that the task then owns, the user and the config, and build the metadata
 * from them. execute refuses to run once disposed, then doLocalImport opens the CSV input,
 * configures an ImportWorker and runs it, disposing the input on every path. execute then commits
 * the data provider and publishes the import counts as result values. dispose releases the
 * temporary file and marks the task so it cannot run again.
 */
package com.garnolor.epp.core.operations.tasks;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.importer.IIssueDataInput;
import com.garnolor.epp.core.operations.IOperation;
import com.garnolor.epp.importer.core.ImportCheckException;
import com.garnolor.epp.importer.core.ImportMode;
import com.garnolor.epp.importer.core.ImportStatus;
import com.garnolor.epp.importer.core.ImportWorker;
import com.garnolor.epp.importer.data.CsvDataInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A task importing issues from a CSV file.
 */
public class ImportIssuesTask implements IOperation.ITaskRunnable {

	/**
	 * Result value keys
	 */
	public static final String OUT_INPUT_COUNT = "input";

	/**
	 * execute fills each of these keys from the matching ImportStatus count, and only when the
	 * import returned a status.
	 */
	public static final String OUT_NEW_COUNT = "created";
	public static final String OUT_UPDATED_COUNT = "updated";
	public static final String OUT_CLOSED_COUNT = "closed";
	public static final String OUT_REOPENED_COUNT = "reopened";

	/**
	 * Both go into the metadata built by the constructor; getTaskId also returns TYPE_ID.
	 */
	public static final String TYPE_ID = "import_issues";
	public static final String NAME = "Import issues";

	private final File inputFile;
	/**
	 * Null when the task was built from a plain File, in which case dispose leaves the input file
	 * in place.
	 */
	private final ITemporaryFile tempFile;
	private final ImportIssuesConfigBean config;
	private final DqitUser user;
	private final TaskMetadata metadata;

	/**
	 * Volatile so that a dispose on one thread is seen by execute on another, which then refuses
	 * to run.
	 */
	private volatile boolean disposed = false;

	public ImportIssuesTask(File inputFile, DqitUser user, ImportIssuesConfigBean config) {
		this(inputFile, null, user, config);
	}

	public ImportIssuesTask(ITemporaryFile tempFile, DqitUser user, ImportIssuesConfigBean config) {
		// Reads from the temporary file's backing file and keeps the temporary file, so that
		// dispose can truncate and release it.
		this(tempFile.getFile(), tempFile, user, config);
	}

	public ImportIssuesTask(File inputFile, ITemporaryFile tempFile, DqitUser user, ImportIssuesConfigBean config) {
		// createParameters dereferences config and user, so both must be non-null here.
		metadata = new TaskMetadata(TYPE_ID, NAME, createParameters(config, user));
		this.inputFile = inputFile;
		this.tempFile = tempFile;
		this.config = config;
		this.user = user;
	}

	private Collection<TaskParameter> createParameters(ImportIssuesConfigBean config, DqitUser user) {
		List<TaskParameter> params = new ArrayList<>();
		// TaskMetadata keeps this insertion order; the default assignee is not recorded as a
		// parameter.
		params.add(new TaskParameter("issueType", "Issue type", config.getIssueType()));
		params.add(new TaskParameter("userName", "User name", user.getFullName()));
		params.add(new TaskParameter("importMode", "Import mode", config.getImportMode()));
		params.add(new TaskParameter("defaultComment", "Comment", config.getDefaultComment()));
		return params;
	}

	/**
	 * Truncates before releasing; a null file, as passed by the plain-File constructor, is
	 * ignored.
	 */
	public static void disposeTmpFile(ITemporaryFile tempFile) {
		if (tempFile != null) {
			tempFile.truncate();
			tempFile.release();
		}
	}

	@Override
	public void dispose() {
		// Once the flag is set, later calls skip the release.
		if (!disposed) {
			disposeTmpFile(tempFile);
			disposed = true;
		}
	}

	private ImportStatus doLocalImport(IOperation.IBackgroundRunContext runContext, File localFile) throws Exception {
		IDataProvider dataProv = runContext.getInstanceContext().getDataProvider();
		IIssueType type = dataProv.getMetadataProvider().getIssueMetadata(config.getIssueType());

		IIssueDataInput csvInput = null;
		try {
			try {
				// Close mode is passed to the CSV reader. An opening failure becomes an
				// IllegalStateException naming the file, which the Throwable clause below then
				// wraps again with the "Problem importing issues" prefix.
				csvInput = new CsvDataInput(localFile, runContext, config.isCloseMode());
			} catch (final Throwable t) {
				throw new IllegalStateException("File '" + localFile.getAbsolutePath() + "' does not seem to be a valid CSV file for issue import.", t);
			}

			ImportWorker iw = new ImportWorker(runContext.getInstanceContext().getLogger(), dataProv, user, config.getImportMode(), runContext
					.getInstanceContext()
					.getAuthManager());
			// Null defaults are not passed on, so the worker keeps its own values.
			if (config.getDefaultAssignee() != null) {
				iw.setDefaultAssignee(config.getDefaultAssignee());
			}
			if (config.getDefaultComment() != null) {
				iw.setDefaultComment(config.getDefaultComment());
			}
			return iw.performImport(type, csvInput, runContext.getProgressMonitor(), runContext);
		} catch (ImportCheckException e) {
			// This clause comes before the Throwable clause, so check failures get their own
			// message prefix.
			throw new WrappingRuntimeException("Import check problem: " + e.getMessage(), e);
		} catch (Throwable t) {
			throw new WrappingRuntimeException("Problem importing issues: " + t.getMessage(), t);
		} finally {
			// The input stays null if its constructor threw, so only an input that was actually
			// opened is disposed.
			if (csvInput != null) {
				csvInput.dispose();
			}
		}
	}

	@Override
	public void execute(IOperation.IBackgroundRunContext runContext, DqitUser user) throws Exception {
		// A task that has finished through its handle cannot be re-run, because the handle calls
		// dispose when it finishes.
		if (disposed) {
			throw new IllegalStateException("Cannot run: this task has already been disposed");
		}
		ImportStatus result = doLocalImport(runContext, inputFile);
		// The worker commits only every IDataProvider.DEFAULT_COMMIT_SIZE changes; the rest is
		// committed here.
		runContext.getInstanceContext().getDataProvider().commit();
		// When the status is null, none of the count keys are added to the result values.
		if (result != null) {
			runContext.addResultValue(OUT_INPUT_COUNT, result.getInputIssues());
			runContext.addResultValue(OUT_NEW_COUNT, result.getCreatedIssues());
			runContext.addResultValue(OUT_CLOSED_COUNT, result.getClosedIssues());
			runContext.addResultValue(OUT_UPDATED_COUNT, result.getUpdatedIssues());
			runContext.addResultValue(OUT_REOPENED_COUNT, result.getReopenedIssues());
		}
	}

	public String getTaskId() {
		return TYPE_ID;
	}

	@Override
	public TaskMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Mutable settings read by the constructor and by doLocalImport. Changes made after
	 * construction reach the import but not the parameters already recorded in the metadata.
	 */
	public static class ImportIssuesConfigBean {

		private String issueType;
		private String defaultAssignee;
		private String defaultComment;
		private ImportMode importMode;

		public String getIssueType() {
			return issueType;
		}

		public void setIssueType(String issueType) {
			this.issueType = issueType;
		}

		public String getDefaultAssignee() {
			return defaultAssignee;
		}

		public void setDefaultAssignee(String defaultAssignee) {
			this.defaultAssignee = defaultAssignee;
		}

		public String getDefaultComment() {
			return defaultComment;
		}

		public void setDefaultComment(String defaultComment) {
			this.defaultComment = defaultComment;
		}

		public ImportMode getImportMode() {
			return importMode;
		}

		public void setImportMode(ImportMode importMode) {
			this.importMode = importMode;
		}

		/**
		 * Calls equals on importMode, so the import mode must be set before this is called.
		 */
		public boolean isCloseMode() {
			return importMode.equals(ImportMode.CLOSE);
		}

	}

}
