package com.garnolor.epp.internal.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.epp.cli.bin.CsvImporter;
import com.garnolor.epp.dqc.steps.DqitImportMode;
import com.garnolor.server.component.dqit.ShippedConfigServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports CSV files of the issue type "general" as CsvImporter does: the client's publisher
 * against the shipped configuration in the DQC server stand-in, remotely (127.0.0.1) and locally
 * (localhost).
 */
public class IssuePublisherTest {

	/**
	 * Rows end in CRLF; ANN and BOB follow the header's column order.
	 */
	private static final String HEADER = "issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;"
			+ "issue_problem;issue_record_count;name;email;region\r\n";
	private static final String ANN = "1;customer;CRM;HIGH;Ann;10;Bad e-mail;1;Ann;ann@;North\r\n";
	private static final String BOB = "2;customer;ERP;LOW;Bob;1;Bad e-mail;1;Bob;bob@;South\r\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsUpdatesClosesAndReopens() throws Exception {
		DqcServerHost host = ShippedConfigServer.start(tmp, "server.xml");
		try {
			PublisherResult res = publish(host, "127.0.0.1", HEADER + ANN + BOB + ";customer;CRM;LOW;No id;1;x;1;Cy;cy@;West\r\n");
			assertEquals("[Line #4 does not contain instanceId, skipping] 2: 2 0 0 0", counts(res));
			// Only the first row, with a changed e-mail, is sent: it is updated, and BOB's issue,
			// missing in FULL mode, is closed.
			assertEquals("[] 1: 0 1 0 1", counts(publish(host, "localhost", HEADER + ANN.replace("ann@", "ann@x.com"))));
			// Restoring the e-mail updates the first issue again, and BOB's closed issue is
			// reopened rather than created.
			assertEquals("[] 2: 0 1 1 0", counts(publish(host, "localhost", HEADER + ANN + BOB)));
		} finally {
			host.stop();
		}
	}

	/** Inconsistency issues on the XML store: a group of one and rows without a group id are skipped. */
	@Test
	public void groupsInconsistentRecords() throws Exception {
		DqcServerHost host = ShippedConfigServer.start(tmp, "server-xml.xml");
		try {
			// Group g1 has two records and becomes one issue; g2 holds a single record, so it is
			// warned about and skipped, leaving an input count of 1.
			assertEquals("[Singleton record 3 skipped] 1: 1 0 0 0", counts(publish(host, "localhost", "inconsistency", DqitImportMode.FULL,
					"issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;issue_matching_group_id;"
					+ "name;phone;std_phone\n1;customer;CRM;HIGH;Ann;10;g1;Ann;555-1;5551\n"
					+ "2;customer;ERP;HIGH;Ann;10;g1;ANN;5551;5551\n3;customer;CRM;LOW;Cy;1;g2;Cy;1;1\n")));
			// In CLOSE mode a row with no group id column is skipped with a warning, and nothing
			// is counted.
			assertEquals("[Empty group id, skipping record] 0: 0 0 0 0", counts(publish(host, "localhost", "inconsistency", DqitImportMode.CLOSE,
					"issue_instance_id;issue_entity;issue_system\n1;customer;CRM\n")));
		} finally {
			host.stop();
		}
		// "name" is compared case-insensitively: its comparison value is kept in lower case.
		String stored = new String(Files.readAllBytes(new File(tmp.getRoot(), "config/issues.xml").toPath()),
				StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
		assertTrue(stored.contains("<item name=\"name\" value=\"ANN\"><attributes><item name=\"std\" value=\"ann\">"));
	}

	/**
	 * Shortcut for the "general" type in FULL mode.
	 */
	private PublisherResult publish(DqcServerHost host, String hostName, String csv) throws Exception {
		return publish(host, hostName, "general", DqitImportMode.FULL, csv);
	}

	private PublisherResult publish(DqcServerHost host, String hostName, String type, DqitImportMode mode, String csv)
			throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		String url = "http://" + hostName + ":" + host.getPort() + "/";
		// The login name is fixed and the password is null, and progress is not reported.
		return new IssuePublisher(new UrlResource(url, "DQC", null)).publish(type, file, mode, IProgressReporter.NO_REPORTER);
	}

	/** "[warnings] input: created updated reopened closed" */
	private static String counts(PublisherResult r) {
		// Order of the counts: created, updated, reopened, closed, after the warnings list and the
		// input count.
		return r.getWarnings() + " " + r.getInputCount() + ": " + r.getCreatedCount() + " " + r.getUpdatedCount() + " "
				+ r.getReopenedCount() + " " + r.getClosedCount();
	}

	/** CsvImporter logs in with the -user and -password switches (a server that answers no application). */
	@Test
	public void csvImporterSendsThePasswordSwitch() throws Exception {
		List<String> auth = new ArrayList<>();
		// Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every request is recorded and answered with 200 and an empty JSON object.
		server.createContext("/", ex -> {
			auth.add(ex.getRequestHeaders().getFirst("Authorization"));
			byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			CsvImporter.main(new String[] { "-user=admin", "-password=secret",
					"http://localhost:" + server.getAddress().getPort() + "/", "general", tmp.newFile().getPath() });
			// Reaching this line means main returned normally; the empty JSON reply is expected to
			// end in PublisherException.
			fail("no application there");
		} catch (PublisherException e) {
			// Exactly one request was made, and it carried Basic authentication built from the
			// -user and -password values joined by ':' and Base64-encoded.
			assertEquals(List.of("Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8))), auth);
		} finally {
			server.stop(0);
		}
	}
}
