package com.garnolor.epp.cli.bin;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.internal.importer.IProgressReporter;
import com.garnolor.epp.internal.importer.IssuePublisher;
import com.garnolor.epp.internal.importer.PublisherException;
import com.garnolor.epp.internal.importer.PublisherResult;

import java.io.File;

/**
 * Command-line entry that publishes issues from a CSV file to a server.
 */
public class CsvImporter {
	private static CsvImporterArguments switches = new CsvImporterArguments();

	public static void main(String[] args) throws Exception {
		// parse command line
		try {
			args = Getopt.getopt(args, switches);
		} catch (GetoptException e) {
			System.err.println(e.getMessage());
			usage();
			return;
		}

		if (args.length != 3) {
			usage();
			return;
		}

		// we should have a valid URL
		String urlPrefix = args[0];
		if (!urlPrefix.startsWith("http://") && !urlPrefix.startsWith("https://")) {
			System.err.println("The specified URL '" + urlPrefix + "' is not valid.");
			usage();
			return;
		}

		if (!urlPrefix.endsWith("/")) {
			urlPrefix += "/";
		}

		// we should be able to find the import file
		File csvFile = new File(args[2]);
		if (!csvFile.isFile()) {
			System.err.println("CSV file '" + args[2] + "' not found.");
			usage();
			return;
		}

		// Without a -user switch the connection logs in as "DQC", with the -password switch (if
		// given) as its password.
		String user = StringUtil.nvl(switches.getUser(), "DQC");

		IssuePublisher importer = new IssuePublisher(new UrlResource(urlPrefix, user, switches.getPass()));

		// set assignee and comment
		if (switches.getAssignee() != null) {
			importer.setDefaultAssignee(switches.getAssignee());
		}
		if (switches.getComment() != null) {
			importer.setDefaultComment(switches.getComment());
		}

		// show progress?
		IProgressReporter reporter;
		// The console reporter is used only with -showProgress. Otherwise progress reports are
		// ignored.
		if (switches.isShowProgress()) {
			reporter = new ConsoleProgressReporter();
		} else {
			reporter = IProgressReporter.NO_REPORTER;
		}

		try {
			PublisherResult res = importer.publish(args[1], csvFile, switches.getMode(), reporter);
			printResult(res);
		} catch (PublisherException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static void printResult(PublisherResult res) {
		// Progress output ends each redraw without a newline, so one is printed first. This keeps
		// the summary off the last progress line.
		if (switches.isShowProgress()) {
			System.out.println();
		}

		for (String warning : res.getWarnings()) {
			System.out.println("Warning: " + warning);
		}
		System.out.printf("Imported %d issue(s).\n", res.getInputCount());
		System.out.printf("%d issue(s) created, %d issue(s) updated, %d issue(s) reopened.\n", res.getCreatedCount(),
				res.getUpdatedCount(), res.getReopenedCount());
		System.out.printf("%d existing issue(s) closed.\n", res.getClosedCount());
	}

	/**
	 * Redraws a single console line on every report. "\r" returns the cursor to the line start,
	 * 80 spaces blank out the previous text, then "\r" returns the cursor there again.
	 */
	private static class ConsoleProgressReporter implements IProgressReporter {
		private static final int MAX_LINE_SIZE = 80;
		/**
		 * This is static but rebuilt by every constructor call. Its content is always the same 80
		 * spaces.
		 */
		private static String LINE_CLEANER;
		private RotarySign sign = new RotarySign();

		private ConsoleProgressReporter() {
			// cache line size cleaner

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < MAX_LINE_SIZE; ++i) {
				sb.append(" ");
			}
			LINE_CLEANER = sb.toString();
		}

		@Override
		public boolean isCanceled() {
			// Never cancels, so publishing always runs to the end.
			return false;
		}

		@Override
		public void reportProgress(String phaseName, double percentDone) {
			StringBuilder sb = new StringBuilder(" ");
			sb.append(sign.nextValue()).append(" ").append(phaseName);
			// A negative percentDone shows only the phase name. Otherwise the double is printed as
			// is, e.g. " [ | ] Loading 42.5%".
			if (percentDone >= 0) {
				sb.append(" ").append(percentDone).append("%");
			}
			writeOut(sb.toString());
		}

		private void writeOut(String value) {
			System.out.print("\r" + LINE_CLEANER + "\r");
			System.out.print(value);
		}
	}

	/** Simple rotary sign displayer */
	public static class RotarySign {
		/**
		 * Cycles through the signs |, /, - and \ (the backslash is escaped).
		 */
		private static String SEQUENCE = "|/-\\";
		private static final int SEQUENCE_SIZE = SEQUENCE.length();
		/**
		 * Starts at -1 so the first nextValue() returns the first sign.
		 */
		private int index = -1;

		/** Reset the index value to display sequence start sign */
		public void reset() {
			this.index = -1;
		}

		/**
		 * Increases the current index and returns the next sign from the
		 * sequence
		 */
		public String nextValue() {
			index++;
			// Wraps after the last sign, e.g. after "\" the next value is "|" again.
			if (index >= SEQUENCE_SIZE) {
				index = 0;
			}
			return "[ " + SEQUENCE.charAt(index) + " ]";
		}
	}

	/**
	 * Always exits with status 1 after printing.
	 */
	private static void usage() {
		System.err.println("Usage is importer [switches] {dqit_url} {issue_type} {import.csv}");
		System.err.println("where [switches] is zero or more of the following arguments");
		System.err.println("  -mode=full      Perform full import (this is the default).");
		System.err.println("  -mode=upsert    Perform upsert (do not close any issues).");
		System.err.println("  -mode=close     Close the issues listed in the file.");
		System.err.println("  -user=user      Log in as the specified user.");
		System.err.println("  -password=pass  Login password. Password can be encrypted.");
		System.err.println("  -assignee=user  Assign the new issues to the specified user.");
		System.err.println("  -comment=text   Sets the issue comment for the operation.");
		System.err.println("  -showProgress   Shows progress during issue import.");
		System.exit(1);
	}
}
