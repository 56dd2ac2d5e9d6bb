/*
 * Runs one issue-import step: run drains the input queue into a temporary UTF-8 CSV file, then
 * publishes that file through IssuePublisher. The issue type, server, mode, assignee and comment
 * it uses are fixed at construction. The constructor also prepares a name, a read binding and a
 * value transformer for each input column; readData and writeRow use these parallel arrays to turn
 * each record into one quoted CSV row. Publishing progress flows back through StepProgressReporter
 * into the step's progress counter, and the temporary file is truncated and released whatever
 * happens.
 */
package com.garnolor.epp.dqc.steps;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.monitoring.BaseCounter;
import com.garnolor.dqc.model.monitoring.IncrementalNumCounter;
import com.garnolor.epp.internal.importer.IProgressReporter;
import com.garnolor.epp.internal.importer.IssuePublisher;
import com.garnolor.epp.internal.importer.PublisherException;
import com.garnolor.epp.internal.importer.PublisherResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;

public class IssueImporterInstance implements IComplexStep {
	private final String issueType;
	private final IUrlResource urlResource;
	private final String assignee;
	private final String comment;
	private final DqitImportMode importMode;
	private ITemporaryFileProvider tempProvider;

	private final IQueueOutputEndpoint in;
	/**
	 * Parallel arrays indexed by column position and all sized from the record format, so entry i
	 * of each describes the same column.
	 */
	private final String[] columnNames;
	private final Binding[] bindings;
	private final IValueTransformer<String>[] transformers;
	private final ILogger logger;
	private final IProcessContext processContext;
	private final IncrementalNumCounter progressCounter;

	public IssueImporterInstance(IssueImporter config, IQueueOutputEndpoint in, IRecordFormat recordFormat,
			IAlgorithmContext context) {
		this.in = in;

		this.issueType = config.getIssueType();

		IUrlResourceSupport urlSupport = context.getProcessContext().getModelContext()
				.getContributedSupport(IUrlResourceSupport.class);
		// The server name is resolved once here; run uses this resource and does not look it up
		// again.
		AssertUtil.assertNotNull(urlSupport, "CODE: No url support!");
		this.urlResource = urlSupport.getUrlByName(config.getServer());
		AssertUtil.assertNotNull(urlResource, "CODE: url resource must have been validated.");

		this.importMode = config.getImportMode();
		// Both are trimmed to null, so blank text reaches the publisher as null.
		this.assignee = StringUtil.trimToNull(config.getAssignee());
		this.comment = StringUtil.trimToNull(config.getComment());

		this.processContext = context.getProcessContext();
		this.tempProvider = this.processContext.getFileSystem().getTemporaryFileProvider();
		this.logger = context.getLogger();
		this.progressCounter = context.getMonitoringSupport().createIncNumCounter("progress", BaseCounter.Unit.WORKUNIT);

		// prepare each ColumnInfo for exporting
		ColumnInfo[] columns = recordFormat.getColumns();
		this.columnNames = new String[columns.length];
		this.bindings = new Binding[columns.length];
		this.transformers = new IValueTransformer[columns.length];

		for (int i = 0; i < columns.length; i++) {
			ColumnInfo columnInfo = columns[i];
			this.columnNames[i] = columnInfo.getName();
			this.bindings[i] = recordFormat.createBinding(columnInfo.getName(), AccessMode.READ);
			// The wrapper returns an empty string for null, so the inner transformers never
			// receive null.
			this.transformers[i] = new NullAsEmptyStringTransformer(createValueTransformer(columnInfo.getType()));
		}
	}

	/**
	 * Day is tested before datetime; any other type falls back to toString.
	 */
	private IValueTransformer<String> createValueTransformer(RuntimeDataType type) {
		if (type.isDay()) {
			return DayValueTransformer.INSTANCE;
		}
		if (type.isDateTime()) {
			return DatetimeValueTransformer.INSTANCE;
		}
		return DefaultValueTransformer.INSTANCE;
	}

	@Override
	public void run() throws Exception {
		// create temporary file
		ITemporaryFile tempFile = tempProvider.createTemporaryFile();
		File file = tempFile.getFile();
		try {
			// dump data to file
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			long recCount;
			try {
				recCount = readData(writer);
				// Flushing and closing before publishing means the file is complete when
				// IssuePublisher reads it; the finally closes it even if reading fails.
				writer.flush();
			} finally {
				writer.close();
			}

			// When the process is exiting nothing is published, though the outer finally still
			// cleans up the temporary file.
			if (processContext.getErrorProcessingSupport().isExiting()) {
				// terminating execution
				return;
			}

			try {
				IssuePublisher publisher = new IssuePublisher(urlResource);
				publisher.setDefaultAssignee(assignee);
				publisher.setDefaultComment(comment);
				
				// progress limit scaled from the number of exported records
				IProgressReporter rep = new StepProgressReporter((recCount * 2 + 1) * 100);
				
				PublisherResult res = publisher.publish(issueType, file, importMode, rep);
				logger.info(MessageFormat.format("Imported {0} issue(s).", res.getInputCount()));
				logger.info(MessageFormat.format("{0} issue(s) created, {1} issue(s) updated, {2} issue(s) reopened.",
						res.getCreatedCount(), res.getUpdatedCount(), res.getReopenedCount()));
				// Closed counts are logged only for FULL and CLOSE, the modes the importer's usage
				// text describes as closing issues.
				if (importMode == DqitImportMode.FULL || importMode == DqitImportMode.CLOSE) {
					logger.info(MessageFormat.format("{0} existing issue(s) closed.", res.getClosedCount()));
				}
			} catch (PublisherException e) {
				processContext.getErrorProcessingSupport().reportError(RuntimeErrorSeverity.ERROR, e.getMessage(),
						"runtime.error.dqit.publisher.publishingFailed");
			}
		} finally {
			// safely truncate and then release the temporary file
			FsUtil.safeTruncateToZero(file);
			tempFile.release();
		}
	}

	/**
	 * Writes the header row, then one row per record of each batch until getBatch returns null;
	 * the returned count excludes the header. The row array is reused, which works because
	 * writeRow turns it into text at once.
	 */
	private long readData(Writer writer) throws InterruptedException, IOException {
		// write columns
		writeRow(columnNames, writer);
		// write data
		long count = 0L;
		IRecord[] batch;
		String[] row = new String[bindings.length];

		while ((batch = in.getBatch()) != null) {
			for (IRecord record : batch) {
				// convert record to row
				for (int i = 0; i < row.length; ++i) {
					row[i] = transformers[i].transformValue(bindings[i].get(record));
				}
				writeRow(row, writer);
			}
			count += batch.length;
		}

		return count;
	}

	/**
	 * Cells are separated by semicolons, each is wrapped in double quotes with inner quotes
	 * doubled, and the row ends in CRLF: cells a and say "hi" become "a";"say ""hi""".
	 */
	private void writeRow(String[] row, Writer writer) throws IOException {
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		for (String cell : row) {
			if (first) {
				first = false;
			} else {
				sb.append(';');
			}

			sb.append('"');
			sb.append(StringUtil.strReplace(cell, "\"", "\"\""));
			sb.append('"');
		}
		sb.append("\r\n");
		writer.write(sb.toString());
	}

	/**
	 * Turns one bound record value into CSV cell text.
	 */
	private interface IValueTransformer<T> {
		T transformValue(Object value);
	}

	private static class NullAsEmptyStringTransformer implements IValueTransformer<String> {
		private final IValueTransformer<String> slave;

		public NullAsEmptyStringTransformer(IValueTransformer<String> slave) {
			this.slave = slave;
		}

		@Override
		public String transformValue(Object value) {
			if (value == null) {
				return "";
			}

			return slave.transformValue(value);
		}
	}

	private static class DefaultValueTransformer implements IValueTransformer<String> {
		public static final DefaultValueTransformer INSTANCE = new DefaultValueTransformer();

		@Override
		public String transformValue(Object value) {
			return value.toString();
		}
	}

	/**
	 * Casts to Date, so a day column must deliver Date values.
	 */
	private static class DayValueTransformer implements IValueTransformer<String> {
		public static final DayValueTransformer INSTANCE = new DayValueTransformer();

		@Override
		public String transformValue(Object value) {
			return DateUtil.formatUsDay((Date) value);
		}
	}

	private static class DatetimeValueTransformer implements IValueTransformer<String> {
		public static final DatetimeValueTransformer INSTANCE = new DatetimeValueTransformer();

		@Override
		public String transformValue(Object value) {
			return DateUtil.formatUsDateWithSeparator((Date) value);
		}
	}
	
	/**
	 * Maps the publisher's percentages onto the progress counter, whose maximum is set to limit,
	 * and adds only forward movement.
	 */
	private class StepProgressReporter implements IProgressReporter {
		private final long limit;
		
		private long lastValue = 0;
		
		private StepProgressReporter(long limit) {
			this.limit = limit;
			progressCounter.setMaxValue(limit);
		}

		@Override
		public void reportProgress(String phaseName, double percentDone) {
			// With limit 2100 and 50%, v is 1050; if lastValue was 1000, the counter grows by 50.
			// Values over 100% are capped at limit, and repeated or lower values, including
			// negative ones, add nothing.
			long v = (long) ((limit * percentDone) / 100);
			if (v > limit) {
				v = limit;
			}
			if (v > lastValue) {
				progressCounter.inc(v - lastValue);
				lastValue = v;
			}
		}

		@Override
		public boolean isCanceled() {
			// Reports cancellation while the process is exiting.
			return processContext.getErrorProcessingSupport().isExiting();
		}
		
		
	}
}
