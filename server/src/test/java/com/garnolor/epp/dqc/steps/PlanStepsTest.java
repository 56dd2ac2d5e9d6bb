/*
 * Exercises the IssueImporter and IssueReader plan steps end to end against a server that each
 * test starts from the shipped server.xml in its own temporary folder. Every PlanContext built
 * here logs into one list that the whole test shares, and resolves the resource name "dqit" to the
 * running server and any other name to an address without a scheme. The importer test relies on
 * log positions growing across successive runs. The reader test first imports three records and
 * then two, so one issue ends up closed before any reading starts.
 */
package com.garnolor.epp.dqc.steps;

import static com.garnolor.dqc.example.PlanStepsExample.CUSTOMERS;
import static com.garnolor.dqc.example.PlanStepsExample.column;
import static com.garnolor.dqc.example.PlanStepsExample.runImporter;
import static com.garnolor.dqc.example.PlanStepsExample.runReader;
import static com.garnolor.dqc.example.PlanStepsExample.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.model.environment.PlanContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.server.component.dqit.ShippedConfigServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two plan steps as the host example does, against the shipped configuration served by
 * the DQC server stand-in.
 */
public class PlanStepsTest {

	/**
	 * JUnit creates a fresh folder for each test and removes it afterwards; it is handed to the
	 * server start, so tests do not share server files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DqcServerHost host;
	/**
	 * Shared by every context made during one test, so messages from consecutive runs pile up in
	 * order and assertions address them by index.
	 */
	private final List<String> log = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// The port of this host is read later by context() to build the resource URL.
		host = ShippedConfigServer.start(tmp, "server.xml");
	}

	@After
	public void stopServer() {
		// JUnit runs this even when the test fails, so no server outlives its test.
		host.stop();
	}

	/** A context whose resource "dqit" is the server, "broken" a URL that is not valid. */
	private PlanContext context() {
		// All three levels append to the same list, so the list does not record the level, and
		// fatal keeps only the message and drops the throwable.
		PlanContext ctx = new PlanContext(new ILogger() {
			public void info(String msg) {
				log.add(msg);
			}

			public void warn(String msg) {
				log.add(msg);
			}

			public void fatal(String msg, Throwable t) {
				log.add(msg);
			}
		});
		String url = "http://localhost:" + host.getPort() + "/";
		// Any name but "dqit" resolves to "localhost/", which has no scheme; the validation
		// assertion below expects exactly that value as the argument of tasks.dqit.invalidUrl.
		ctx.contributeSupport(IUrlResourceSupport.class, name -> new UrlResource("dqit".equals(name) ? url : "localhost/", "admin", "admin"));
		return ctx;
	}

	/**
	 * Only the resource name and the issue type vary between calls; the assignee is fixed.
	 */
	private static IssueImporter importer(String server, String issueType) {
		IssueImporter importer = new IssueImporter();
		importer.setServer(server);
		importer.setIssueType(issueType);
		importer.setAssignee("alice");
		return importer;
	}

	@Test
	public void importerCreatesAnIssuePerRecordAndClosesTheMissingOneInFullMode() throws Exception {
		// The first full import reports no messages to the host and logs three lines (indices 0 to
		// 2), of which index 1 holds the counts: three created.
		assertEquals("[]", runImporter(importer("dqit", "general"), context(), CUSTOMERS).getMessages().toString());
		assertEquals("3 issue(s) created, 0 issue(s) updated, 0 issue(s) reopened.", log.get(1));
		// The second full run gets only the first two records, so its log lines start at index 3:
		// nothing is created, and the issue for the dropped third record is closed.
		runImporter(importer("dqit", "general"), context(), Arrays.copyOf(CUSTOMERS, 2));
		assertEquals(Arrays.asList("Imported 2 issue(s).", "0 issue(s) created, 0 issue(s) updated, 0 issue(s) reopened.",
				"1 existing issue(s) closed."), log.subList(3, 6));

		// a failed publish is reported to the host, and validation checks the resolved URL
		assertEquals("[ERROR run: runtime.error.dqit.publisher.publishingFailed [] Exception while publishing data: Issue type 'nope' not found.]",
				runImporter(importer("dqit", "nope"), context(), CUSTOMERS).getMessages().toString());
		// The "broken" resource resolves to "localhost/", so the error lands on the path
		// importer.server and carries that resolved URL.
		assertEquals("[ERROR importer.server: tasks.dqit.invalidUrl [localhost/]]",
				validate(importer("broken", "general"), "importer", context()).getMessages().toString());
	}

	@Test
	public void readerSendsARecordPerIssueNarrowedByItsFilters() throws Exception {
		// These two imports leave three issues on the server, one of them closed by the second
		// run.
		runImporter(importer("dqit", "general"), context(), CUSTOMERS);
		runImporter(importer("dqit", "general"), context(), Arrays.copyOf(CUSTOMERS, 2));

		IssueReader reader = new IssueReader();
		reader.setServer("dqit");
		reader.setIssueType("general");
		// Two data columns are requested in addition to the fixed issue_ columns that every record
		// carries.
		reader.setIssueColumns(new ColumnDef[] { column("name"), column("region") });
		PlanContext ctx = context();
		List<Map<String, Object>> records = runReader(reader, ctx);
		assertEquals("[]", ctx.getMessages().toString());
		// With no status filter set, all three issues come back, including the closed one.
		assertEquals(3, records.size());
		// typed as the fixed columns are: issue_id LONG, status, score and record count INTEGER
		assertTrue(records.get(2).remove("issue_id") instanceof Long);
		// assertEquals(Object, Object) boxes 3 as an Integer, so this only passes if the status
		// arrives as Integer, not Long.
		assertEquals(3, records.get(2).get("issue_status"));
		assertEquals("{issue_entity=customer, issue_system=CRM, issue_instance_id=C-2, issue_status=3, issue_score=1, "
				+ "issue_record_count=1, issue_severity=LOW, issue_label=Invalid e-mail, issue_problem=Two @, name=Cy Fox, region=North}",
				records.get(2).toString());
		reader.setSystem("CRM");
		// Both filters apply together: system "CRM" and status 1 leave only the issue C-1.
		reader.setStatus(1L);
		assertEquals("[C-1]", runReader(reader, context()).stream().map(r -> r.get("issue_instance_id")).toList().toString());

		// a failed download aborts the plan
		reader.setIssueType("nope");
		ctx = context();
		// With an unknown type nothing is sent, and the failure is reported with "abort" rather
		// than as a run error.
		assertEquals(0, runReader(reader, ctx).size());
		assertEquals("[ERROR abort: runtime.error.dqit.reader.downloadFailed [] Issue type 'nope' not found.]", ctx.getMessages().toString());

		reader.setIssueColumns(new ColumnDef[] { column("issue_label") });
		// A data column named like a fixed column is rejected, and the message path points at the
		// name of column 0.
		assertEquals("[ERROR reader.issueColumns[0].name: tasks.IssueImporter.defaultColumnConflict [issue_label]]",
				validate(reader, "reader", context()).getMessages().toString());
	}
}
