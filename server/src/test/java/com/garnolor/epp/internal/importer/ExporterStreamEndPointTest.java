/*
 * Round-trips issues between IssuePublisher and IssueDowloader on a server that each test starts
 * from server.xml and stops in finally. The first test publishes a two-row semicolon CSV in FULL
 * mode and downloads it. It checks the quoted header, which adds issue_id and issue_status and
 * reorders the columns, then republishes the download in UPSERT mode to show that nothing changes.
 * Finally it narrows the download by system and expects DownloaderException for an unknown type.
 * The second test publishes a two-record merge group and checks the values at the end of the
 * exported row.
 */
package com.garnolor.epp.internal.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.epp.dqc.steps.DqitImportMode;
import com.garnolor.epp.internal.exporter.DownloaderException;
import com.garnolor.epp.internal.exporter.IssueDowloader;
import com.garnolor.server.component.dqit.ShippedConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports issues of the type "general" as CsvExporter does (the client's IssueDowloader) from the
 * shipped configuration in the DQC server stand-in, after importing them as CsvImporter does.
 */
public class ExporterStreamEndPointTest {

	/**
	 * One folder per test holds both the CSV files and the server's start folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsWhatImportsAgainUnchanged() throws Exception {
		File in = tmp.newFile("in.csv");
		// The second row leaves issue_problem_details empty, which the download must keep as an
		// empty field for the re-import to see no change.
		Files.write(in.toPath(), ("issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;"
				+ "issue_problem;issue_record_count;name;email;region;issue_problem_details\n"
				+ "1;customer;CRM;HIGH;Ann;10;Bad e-mail;1;Ann;ann@;North;EMAIL_INVALID PHONE_MISSING\n"
				+ "2;customer;ERP;LOW;Bob;5;dup;2;Bob;bob@;South;\n").getBytes(StandardCharsets.UTF_8));
		DqcServerHost host = ShippedConfigServer.start(tmp, "server.xml");
		try {
			// The same resource, with a null password, is used for publishing and downloading.
			UrlResource server = new UrlResource("http://localhost:" + host.getPort() + "/", "admin", null);
			IssuePublisher publisher = new IssuePublisher(server);
			publisher.publish("general", in, DqitImportMode.FULL, IProgressReporter.NO_REPORTER);

			IssueDowloader downloader = new IssueDowloader(server);
			File out = tmp.newFile("out.csv");
			// Two published rows give two issues, so the file has a header plus two lines, three
			// in all.
			assertEquals(2, downloader.download("general", out).getIssueCount());
			List<String> lines = Files.readAllLines(out.toPath());
			assertEquals("\"issue_id\";\"issue_entity\";\"issue_system\";\"issue_instance_id\";\"issue_status\";\"issue_score\";"
					+ "\"issue_record_count\";\"issue_severity\";\"issue_label\";\"issue_problem\";\"name\";\"email\";\"region\";"
					+ "\"issue_problem_details\"", lines.get(0));
			assertEquals(3, lines.size());
			// Feeding the export back in UPSERT mode reads both rows but creates, updates and
			// reopens nothing, so the exported values match what is stored.
			PublisherResult again = publisher.publish("general", out, DqitImportMode.UPSERT, IProgressReporter.NO_REPORTER);
			assertEquals("2 0 0 0", again.getInputCount() + " " + again.getCreatedCount() + " " + again.getUpdatedCount() + " "
					+ again.getReopenedCount());

			// The system filter stays on the downloader for the later calls, so only the CRM row
			// is exported.
			downloader.setSystem("CRM");
			assertEquals(1, downloader.download("general", out).getIssueCount());
			lines = Files.readAllLines(out.toPath());
			assertEquals(2, lines.size());
			// Cutting at the first ';' skips the generated issue_id; the rest follows export
			// column order, with status 1 placed after instance id 1.
			assertEquals("\"customer\";\"CRM\";\"1\";\"1\";\"10\";\"1\";\"HIGH\";\"Ann\";\"Bad e-mail\";\"Ann\";\"ann@\";\"North\";"
					+ "\"EMAIL_INVALID PHONE_MISSING\"", lines.get(1).substring(lines.get(1).indexOf(';') + 1));

			try {
				// The same downloader, still filtered, raises DownloaderException carrying the
				// server's message for an unknown type.
				downloader.download("nosuch", out);
				fail();
			} catch (DownloaderException e) {
				assertEquals("Issue type 'nosuch' not found.", e.getMessage());
			}
		} finally {
			host.stop();
		}
	}

	/** A manual merge issue whose second record is marked master exports that record's values as master_ columns. */
	@Test
	public void exportsTheMasterRecordOfAMerge() throws Exception {
		File in = tmp.newFile("merge.csv");
		// Both rows share group g1; only the second has issue_record_resolution 1.
		Files.write(in.toPath(), ("issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;"
				+ "issue_matching_group_id;name;email;issue_record_resolution\n"
				+ "1;customer;CRM;HIGH;Ann;10;g1;Ann;ann@x.com;0\n2;customer;ERP;HIGH;Ann;10;g1;Anne;ann@y.com;1\n")
				.getBytes(StandardCharsets.UTF_8));
		DqcServerHost host = ShippedConfigServer.start(tmp, "server.xml");
		try {
			UrlResource server = new UrlResource("http://localhost:" + host.getPort() + "/", "admin", null);
			new IssuePublisher(server).publish("merge", in, DqitImportMode.FULL, IProgressReporter.NO_REPORTER);
			File out = tmp.newFile("out.csv");
			// The two records form a single issue.
			assertEquals(1, new IssueDowloader(server).download("merge", out).getIssueCount());
			List<String> lines = Files.readAllLines(out.toPath());
			// The row ends with the first record's name and e-mail, then the second record's, then
			// "0"; the line itself is the failure message.
			assertTrue(lines.get(1), lines.get(1).endsWith(";\"Ann\";\"ann@x.com\";\"Anne\";\"ann@y.com\";\"0\""));
		} finally {
			host.stop();
		}
	}
}
