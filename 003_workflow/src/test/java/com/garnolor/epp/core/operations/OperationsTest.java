/*
 * Drives the integrity checks and maintenance operations through a Store helper that holds an
 * application context on a temporary folder and creates issues, edits config files, reopens the
 * context and runs SQL. Each test builds one fault, runs the check and asserts the problem
 * descriptions word for word, then runs a solver or an operation and checks its return values and
 * that a second check finds nothing. Tests close the store through try-with-resources.
 */
package com.garnolor.epp.core.operations;

import static com.garnolor.epp.core.data.IssueMasterStatus.ACTIVE;
import static com.garnolor.epp.core.data.IssueMasterStatus.CLOSED;
import static com.garnolor.epp.core.data.IssueMasterStatus.INITIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.epp.core.operations.IIntegrityOperation.OperationProblem;
import com.garnolor.epp.core.operations.IIntegrityOperation.OperationRunResult;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;
import com.garnolor.epp.core.operations.tasks.TaskResult;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Integrity checks and maintenance operations on a store made from the shipped config: each check
 * finds a fault made for it, and its solution or a maintenance operation mends it.
 */
public class OperationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Store store() throws Exception {
		// Each call gets a fresh folder, so tests never share a store.
		return new Store(tmp.newFolder()).open();
	}

	private static List<String> descriptions(OperationRunResult result) {
		// Descriptions only, in the result's order, so assertions compare exact text and order.
		return result.getProblems().stream().map(OperationProblem::getDescription).collect(Collectors.toList());
	}

	/** Runs the first solver of the only problem and returns its result values. */
	private static Map<String, Object> solve(Store s, OperationRunResult result) {
		// Fails unless exactly one problem was found; its first solver runs with no parameters and
		// must end OK.
		assertEquals(1, result.getProblems().size());
		ITaskHandle h = s.run(result.getProblems().get(0).getSolvers().get(0), Collections.emptyMap());
		assertEquals(TaskResult.OK, h.getTaskResult().getRunResult());
		return h.getTaskResult().getReturnValues();
	}

	@Test
	public void issuesOfDeletedUserAreFoundAndReassigned() throws Exception {
		try (Store s = store()) {
			// Bob gets active issues in steps 1 and 2 and a closed one in step 3; the check counts
			// only the active ones, one per status "Open" and "In progress", and alice's issue
			// stays out since she remains a user.
			s.issue("general", "1", "bob", ACTIVE);
			s.issue("general", "2", "bob", ACTIVE);
			s.issue("general", "3", "bob", CLOSED);
			s.issue("general", "1", "alice", ACTIVE);
			// Removes bob's line from users.txt, so after the reopen bob is a deleted user.
			s.edit("users.txt", "bob;Bob Jones;dqit_user;bob", "");
			s.reopen();
			assertEquals(Arrays.asList("Found 1 issue(s) with a status \"Open\" assigned to a deleted user.",
					"Found 1 issue(s) with a status \"In progress\" assigned to a deleted user."),
					descriptions(s.check("check_deleted", "false")));

			ITaskHandle h = s.run(s.operation("reasign_operation"), Collections.singletonMap("p_assignee", "alice"));
			// Both of bob's active issues go to alice; the closed one is not counted.
			assertEquals(2, h.getTaskResult().getReturnValues().get("reassigned issues"));
			// The handle keeps the parameter value it was run with.
			assertEquals("alice", h.getParameters().iterator().next().getValue());
			assertEquals(Collections.emptyList(), s.check("check_deleted", "false").getProblems());
		}
	}

	@Test
	public void issuesOfRemovedTypeAreFoundAndDeleted() throws Exception {
		try (Store s = store()) {
			s.issue("merge", "1", "alice", ACTIVE);
			s.issue("merge", "2", "alice", ACTIVE);
			s.issue("general", "1", "alice", ACTIVE);
			// Renaming the type id in metadata.xml leaves the two merge issues with a type the
			// metadata lacks, while the general issue stays valid.
			s.edit("metadata.xml", "id=\"merge\"", "id=\"merge2\"");
			s.reopen();
			OperationRunResult result = s.check("check_meta", "false");
			assertEquals(Arrays.asList("There are 2 issue(s) of type 'merge' which is not present in the metadata"), descriptions(result));

			// The solver deletes just those two, which leaves one issue in the store.
			assertEquals(2, solve(s, result).get("Deleted issues"));
			assertEquals(Collections.emptyList(), s.check("check_meta", "false").getProblems());
			assertEquals(1, s.count());
		}
	}

	@Test
	public void issuesInRemovedStepAreFoundAndReopenedAutomatically() throws Exception {
		try (Store s = store()) {
			s.issue("general", "2", "alice", ACTIVE);
			s.issue("cleansing", "2", "alice", ACTIVE);
			s.issue("general", "3", "alice", CLOSED);
			// Two active issues sit in step 2; renaming it to 4 leaves them in a step the workflow
			// lacks, while the closed issue in step 3 is untouched.
			renameStep2(s, "4");
			s.reopen();
			// fixAuto runs the first solver of each problem as a child of the check
			OperationRunResult result = s.check("check_wfstates", "true");
			// Each problem covers both issues: one for the missing step and one for the statuses
			// that no longer agree.
			assertEquals(Arrays.asList("There are 2 issues in nonexistent step '2' in the workflow id 'default'",
					"There are 2 issues whose WorkflowStatus,MasterStatus and Workflow step are inconsistent."), descriptions(result));
			// The repairs run as child tasks; waiting for each one still active keeps the second
			// check from racing them.
			for (ITaskHandle child : s.ctx.getTaskExecutor().getActiveTasks()) {
				child.waitFor();
				assertEquals(TaskResult.OK, child.getTaskResult().getRunResult());
			}
			assertEquals(Collections.emptyList(), s.check("check_wfstates", "false").getProblems());
		}
	}

	/** Gives step 2 of the default workflow, and its transitions, another id. */
	private static void renameStep2(Store s, String id) throws Exception {
		// Three text replacements: the step itself and both transitions that touch it, 1 to 2 and
		// 2 to 3, so the workflow stays connected.
		s.edit("workflow.xml", "<step id=\"2\"", "<step id=\"" + id + "\"");
		s.edit("workflow.xml", "originId=\"1\" targetId=\"2\"", "originId=\"1\" targetId=\"" + id + "\"");
		s.edit("workflow.xml", "originId=\"2\" targetId=\"3\"", "originId=\"" + id + "\" targetId=\"3\"");
	}

	/** Step ids are unique only within one workflow: each workflow's check and repair keep to its own types. */
	@Test
	public void workflowChecksOnXmlStoreKeepToTheTypesOfEachWorkflow() throws Exception {
		// Not opened yet, so the files can be edited before the first open; try (s) closes it
		// afterwards.
		Store s = new Store(tmp.newFolder());
		s.config = "config-xml.xml";
		// Adds a second workflow, review, whose step 3 has status 1 and step 4 status 3, so step
		// id 3 exists in both workflows.
		s.edit("workflow.xml", "</workflows>", "<workflow id=\"review\"><steps><step id=\"3\" statusId=\"1\"/>"
				+ "<step id=\"4\" statusId=\"3\"/></steps></workflow></workflows>");
		// String.replace changes every match, so each type whose definition matches this text
		// moves to the review workflow.
		s.edit("metadata.xml", "workflowId=\"default\">\n\t\t\t<sourceAttributes>", "workflowId=\"review\">\n\t\t\t<sourceAttributes>");
		s.open();
		try (s) {
			s.issue("general", "3", "alice", CLOSED);
			// Its id is kept to check afterwards that the repair leaves this issue's INITIAL
			// master status as it is.
			long fresh = s.issue("cleansing", "3", "alice", INITIAL);
			s.issue("general", "2", "alice", ACTIVE);
			renameStep2(s, "5");
			s.reopen();
			OperationRunResult result = s.check("check_wfstates", "false");
			// Only the general issue in step 2 is reported; the issues in step 3 count as valid in
			// their own workflows.
			assertEquals(Arrays.asList("There are 1 issues in nonexistent step '2' in the workflow id 'default'"), descriptions(result));
			// The solver returns 1, since only that issue is moved to the initial state.
			assertEquals(1, solve(s, result).get("Issues moved to initial state"));
			assertEquals(INITIAL, s.withProvider(dp -> dp.getIssueById(fresh).getMasterStatus()));
			assertEquals(Collections.emptyList(), s.check("check_wfstates", "false").getProblems());
		}
	}

	@Test
	public void indexOutOfStepIsFoundAndRebuilt() throws Exception {
		try (Store s = store()) {
			long id = s.issue("general", "1", "alice", ACTIVE);
			s.issue("general", "1", "alice", ACTIVE);
			// Deletes a row behind the index, so the database has 1 issue and the index 2, as the
			// check's text states.
			s.sql("delete from dqit_issue where a_id = ?", id);
			OperationRunResult result = s.check("check_lucene_index", "false");
			assertEquals("1 problem(s) found(The number of entries does not match - DB has 1 entries, index has 2 entries)",
					s.lastRun.getTaskResult().getReturnValues().get("Index check"));
			// Reindexing reports one issue, the one left in the database.
			assertEquals(1L, solve(s, result).get("reindexed"));
			assertEquals(Collections.emptyList(), s.check("check_lucene_index", "false").getProblems());

			// the rebuild writes the issues' roles too, without which no search finds them
			s.sql("delete from dqit_issue_role");
			assertEquals(0, s.count());
			// The rebuild takes no parameters and brings the count back to 1.
			assertEquals(TaskResult.OK, s.run(s.operation("db_index_rebuild"), Collections.emptyMap()).getTaskResult().getRunResult());
			assertEquals(1, s.count());
			assertEquals(Collections.emptyList(), s.check("check_lucene_index", "false").getProblems());
		}
	}

	@Test
	public void obsoleteIssuesAreDeleted() throws Exception {
		try (Store s = store()) {
			long old = s.issue("general", "3", "alice", CLOSED);
			s.issue("general", "3", "alice", CLOSED);
			long active = s.issue("general", "1", "alice", ACTIVE);
			// 40 days in milliseconds; the long literal keeps the product from overflowing int,
			// since 40 * 24 * 3600 * 1000 = 3,456,000,000 is above Integer.MAX_VALUE.
			Timestamp longAgo = new Timestamp(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
			// Backdates one closed and one active issue; only that closed one is both old enough
			// and closed, so exactly one is deleted.
			s.sql("update dqit_issue set a_last_change_timestamp = ? where a_id in (?, ?)", longAgo, old, active);
			// The minimum age " 30 " has spaces around it, which the conversion must accept.
			ITaskHandle h = s.run(s.operation("delete_obsolete_issues"), Collections.singletonMap("p_min_age", " 30 "));
			assertEquals(1L, h.getTaskResult().getReturnValues().get("deleted"));
			assertEquals(2, s.count());
			assertNull(s.withProvider(dp -> dp.getIssueById(old)));
		}
	}

	@Test
	public void parametersOfWrongTypeOrMissingAreRefused() throws Exception {
		try (Store s = store()) {
			// Validation names the parameter by its label, not its key p_min_age, and quotes the
			// value it couldn't convert.
			assertEquals(Arrays.asList("Parameter Minimal age in days: Cannot convert value 'ten' to Integer"),
					s.operation("delete_obsolete_issues").validate(Collections.singletonMap("p_min_age", "ten")));
			IOperation check = s.operation("check_meta");
			// Without fixAuto the check reports the missing parameter by its label.
			assertEquals(Arrays.asList("Missing parameter 'Fix Automatically'"), check.validate(Collections.singletonMap("user", s.user("admin"))));
			Map<String, Object> raw = new HashMap<>();
			raw.put("user", "admin");
			raw.put("fixAuto", "yes");
			// Each descriptor's raw string is of the wrong type, so each conversion must throw
			// IllegalStateException quoting that value.
			for (OperationParameterDescriptor desc : check.getParameters()) {
				try {
					ConversionUtils.asObjectType(desc, raw.get(desc.getName()));
					fail(desc.getName() + " accepted");
				} catch (IllegalStateException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot convert value '" + raw.get(desc.getName()) + "'"));
				}
			}
		}
	}
}
