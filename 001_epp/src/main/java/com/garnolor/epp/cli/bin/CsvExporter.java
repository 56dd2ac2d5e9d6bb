/*
 * Command-line entry point that downloads issues of one type from a server into a CSV file. main
 * parses switches into the shared CsvExporterArguments and checks the three positional arguments:
 * server URL, issue type and output path. It then builds an IssueDowloader from the URL and
 * credentials, applies the assignee, system, entity and status filters, and calls download. Bad
 * input prints usage, which exits with status 1; a DownloaderException prints its message and also
 * exits with 1.
 */
package com.garnolor.epp.cli.bin;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.epp.internal.exporter.DownloaderException;
import com.garnolor.epp.internal.exporter.DownloaderResult;
import com.garnolor.epp.internal.exporter.IssueDowloader;

import java.io.File;

public class CsvExporter {
	/**
	 * Passed to Getopt.getopt; main reads the credentials and filters from it after parsing.
	 */
	private static CsvExporterArguments switches = new CsvExporterArguments();

	public static void main(String[] args) throws Exception {
		// parse command line
		try {
			// The returned array holds the positional arguments left once the switches are taken
			// out.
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
		
		// we should be able to write to the export file
		File csvFile = new File(args[2]).getAbsoluteFile();
		// getAbsoluteFile gives a bare name like export.csv the current directory as parent, where
		// getParentFile would otherwise be null. The file itself need not exist; only its
		// directory must.
		if (csvFile.getParentFile() == null || csvFile.getParentFile().isDirectory() == false) {
			System.err.println("CSV file '" + args[2] + "' could not be created.");
			usage();
			return;
		}

		IssueDowloader downloader = new IssueDowloader(new UrlResource(urlPrefix, switches.getUser(), switches.getPassword()));
		downloader.setAssignee(switches.getAssignee());
		downloader.setSystem(switches.getSystem());
		downloader.setEntity(switches.getEntity());
		downloader.setStatus(switches.getStatus());

		try {
			DownloaderResult res = downloader.download(args[1], csvFile);
			new StdOutLogger().info("Exported " + res.getIssueCount() + " issue(s).");
		} catch (DownloaderException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static void usage() {
		System.err.println("Usage is exporter [switches] {dqit_url} {issue_type} {export.csv}");
		System.err.println("where [switches] is zero or more of the following arguments");
		System.err.println("  -user=user      Log in as the specified user.");
		System.err.println("  -password=pass  Login password. Password can be encrypted.");
		System.err.println("  -status=4       Only export issues in the given status.");
		System.err.println("  -system=sys     Only export issues from the given system.");
		System.err.println("  -entity=ent     Only export issues for the given entity.");
		System.err.println("  -assignee=login Only export issues assigned to the specified user.");
		System.exit(1);
	}
}
