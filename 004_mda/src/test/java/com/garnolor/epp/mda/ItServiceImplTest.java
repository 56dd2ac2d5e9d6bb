/*
 * Calls every IItService method as a web host would, on the shipped config-mda.xml, over a shared
 * in-memory H2 database. Before each test, two local services are started on free ports, and a
 * copy of the config folder is rewritten to point at them; both services log what they receive
 * into blocking queues. open builds one ItServiceImpl per user from the users file, each over its
 * own instance context, which closing the service disposes. The audit events recorded by the
 * visitor, the two logs and the issue records read back are what the tests assert on.
 */
package com.garnolor.epp.mda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.auditing.bus.ActionEvent;
import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.online.CsvOnlineService;
import com.garnolor.epp.context.EppApplicationContext;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.issues.CleansingIssueType;
import com.garnolor.epp.core.operations.IIntegrityOperation;
import com.garnolor.epp.core.operations.TaskExecutor;
import com.garnolor.epp.core.operations.integrity.CheckOnlineServicesAvailabilityOperation;
import com.garnolor.epp.core.operations.tasks.TaskProgress;
import com.garnolor.epp.mda.data.ItMdaVisitor;
import com.garnolor.epp.mda.data.ItServiceData;
import com.garnolor.epp.mda.db.IMdaItDataProvider;
import com.garnolor.epp.mda.proxy.ItServiceProxy;
import com.garnolor.ism.IsmEventListener;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.file.FileAuthManagerFactory;
import com.garnolor.mda.client.services.to.data.MdaColumnIdTO;
import com.garnolor.mda.client.services.to.data.MdaDataTypeTO;
import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;
import com.garnolor.mda.client.services.to.data.MdaIssueSearchRequestTO;
import com.garnolor.mda.client.services.to.data.MdaPlainColumnValueTO;
import com.garnolor.mda.client.services.to.data.MdaTypedDataObjectTO;
import com.garnolor.mda.client.services.to.data.filters.MdaTableFilterTO;
import com.garnolor.mda.it.shared.IItService;
import com.garnolor.mda.it.shared.MdaItException;
import com.garnolor.mda.it.shared.MdaItSecurityException;
import com.garnolor.mda.it.shared.constant.ItIssueAction;
import com.garnolor.mda.it.shared.constant.ItIssueType;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.ItIssueDetailTO;
import com.garnolor.mda.it.shared.to.ItIssueInfoArrayTO;
import com.garnolor.mda.it.shared.to.ItIssueListTO;
import com.garnolor.mda.it.shared.to.in.ItActionLinkTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoArrayTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoTO;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;
import com.garnolor.mda.it.shared.to.in.ItIssueInstanceIdTO;
import com.garnolor.mda.it.shared.to.in.ItOpenActionTO;
import com.garnolor.mda.it.shared.to.in.ItRecordTO;
import com.garnolor.mda.it.shared.to.in.ItSeverityTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mda.shared.issues.IMdaIssueLabelProvider;
import com.garnolor.mda.shared.issues.ItIssueState;
import com.garnolor.mdm.shared.AtcAttributes;
import com.garnolor.mdm.shared.to.IdTO;
import com.garnolor.mdm.shared.to.UserTO;
import com.garnolor.nme.shared.MdmEntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MDA web application's calls of IItService on the shipped MDA configuration (config-mda.xml),
 * through the objects the server component's provider builds for each service.
 */
public class ItServiceImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EppApplicationContext ctx;
	/**
	 * Filled in event order by the bus that getEventBus returns, so tests can compare the whole
	 * sequence of operations.
	 */
	private final List<ActionEvent<?>> audit = new ArrayList<>();

	/** The host's part: audit events are recorded, entities are named as in the issue's action, own labels none. */
	private final ItMdaVisitor visitor = new ItMdaVisitor() {
		public String normalizeEntityIdToString(MdaEntityIdTO entityId) {
			return entityId.toString();
		}

		public IEventBus getEventBus() {
			return audit::add;
		}

		public IMdaIssueLabelProvider getMdaIssueLabelProvider() {
			return new IMdaIssueLabelProvider() {
				public String getTransitionLabel(String transitionId) {
					return null;
				}

				public String getStatusLabel(int statusId) {
					return null;
				}
			};
		}
	};

	/** The stand-ins of the servers the workflow and the cleansing type call, and what they logged. */
	private CsvOnlineService csvService;
	private IsmEventListener ismListener;
	private final BlockingQueue<String> csvLog = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> ismLog = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception {
		// Port 0 lets each service take a free port. getPort then gives the chosen port, which is
		// written into the configs.
		csvService = new CsvOnlineService(0, csvLog::add);
		ismListener = new IsmEventListener(0, ismLog::add);
		File dir = tmp.newFolder("config");
		// Only plain files are copied. Both replacements are applied to every one of them, so any
		// file naming the shipped ports is redirected.
		for (File f : new File("../config").listFiles(File::isFile)) {
			// The shipped addresses of the stand-ins become the ports they got.
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
					.replace("localhost:8091", "localhost:" + csvService.getPort())
					.replace("port=\"8092\"", "port=\"" + ismListener.getPort() + "\"");
			Files.write(new File(dir, f.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		JdbcDataSource ds = new JdbcDataSource();
		// The name is fixed, and DB_CLOSE_DELAY=-1 keeps the database open after its last
		// connection closes.
		ds.setURL("jdbc:h2:mem:mda;DB_CLOSE_DELAY=-1");
		ctx = new EppApplicationContext(new File(dir, "config-mda.xml"), new StdOutLogger(),
				name -> DataSourceImpl.create(ds, null, null));
		ctx.start();
	}

	@After
	public void stop() throws Exception {
		// The context is disposed before the two services are stopped.
		ctx.dispose();
		csvService.stop();
		ismListener.stop();
	}

	/** A service for a user of the users file, with the roles given there, built as the server component's provider builds it. */
	private IItService open(String username) throws Exception {
		// Takes the first user the search returns and reads its roles attribute. An unknown name
		// makes next() throw NoSuchElementException.
		List<String> roles = ctx.getAuthManager().searchUsers(ByNamesQuery.builder().name(username).build()).iterator().next()
				.getAttributes().get(FileAuthManagerFactory.ATTR_ROLES);
		IIdentity identity = new IIdentity() {
			public String getName() {
				return username;
			}

			public boolean hasRole(String role) {
				return roles.contains(role);
			}
		};
		// Each service gets its own instance context. The close action passed below disposes it,
		// wrapping any exception in a RuntimeException.
		EppInstanceContext instance = ctx.createInstanceContext();
		ItServiceProxy proxy = new ItServiceProxy(identity,
				new ItServiceData((IMdaItDataProvider) instance.getDataProvider(), ctx, visitor));
		return new ItServiceImpl(proxy, visitor, () -> {
			try {
				instance.dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Returns the value of the first column with this name. An AssertionError marks a missing
	 * column, not a null value.
	 */
	private static Object column(ItRecordTO row, String name) {
		for (MdaPlainColumnValueTO v : row.getValues()) {
			if (v.getColumn().getColumnName().equals(name)) {
				return v.getValue().toObject();
			}
		}
		throw new AssertionError("no column " + name);
	}

	private static List<String> operations(List<ActionEvent<?>> events) {
		// Reduces events to their operation names for comparison with an expected list.
		return events.stream().map(e -> e.getSource().getOperation()).collect(Collectors.toList());
	}

	@Test
	public void mdaHostCallsEveryServiceMethod() throws Exception {
		IdTO id;
		try (IItService alice = open("alice")) {
			id = createIssue(alice);

			// Entity 42 is the one createIssue links, so exactly the new issue is shown, and alice
			// may create more.
			ItIssueInfoArrayTO shown = alice.showIssues(new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(42L)));
			assertArrayEquals(new IdTO[] {id}, shown.getInfoArray());
			assertTrue(shown.isCanCreate());

			// One EQ filter on system = CRM with no ordering, asking for rows 0 to 20.
			MdaTableFilterTO filter = new MdaTableFilterTO(new MdaTableFilterTO.MdaTableColumnFilterTO[] {
					new MdaTableFilterTO.MdaTableColumnFilterTO("EQ", new MdaColumnIdTO("system", "System"),
							new MdaTableFilterTO.Operand(MdaTypedDataObjectTO.objectTo("CRM", MdaDataTypeTO.STRING), true))},
					new MdaTableFilterTO.MdaTableOrderTO[0], false);
			ItIssueListTO list = alice.getIssueList(new MdaIssueSearchRequestTO(filter, null, false, 0, 20));
			assertEquals(1, list.getCount());
			assertEquals(id, list.getIssues().get(0).getId());
			assertEquals(id, alice.getIssuesByIds(new ItIssueInfoArrayTO(new IdTO[] {id})).getIssues().get(0).getId());

			ItIssueDetailTO detail = alice.getIssueById(id);
			assertEquals("found Alice Smith", detail.getHistory()[0].getComment());
			assertEquals(ItIssueAction.RECORD, detail.getOpenActions()[0].getAction());
			assertArrayEquals(new long[] {42}, detail.getOpenActions()[0].getLink().getEntityIds());
			// From the first step of the workflow, only start and close are offered.
			assertEquals(new HashSet<>(Arrays.asList("start", "close")),
					Arrays.stream(detail.getTransitions()).map(ItWfTransitionTO::getId).collect(Collectors.toSet()));

			// After these four changes the history runs create, start, assign and comment, so
			// index 3 holds the comment. The status becomes 2 after start.
			alice.changeWfStep(id, new ItWfTransitionTO("start", "Start work", null, null), "begun", "step");
			alice.changeIssueAssignee(id, new UserTO("bob"), "yours", "assign");
			alice.addComment(id, "asked the owner", "comment");
			alice.updateIssue(id, new ItIssueEditTO(null, "Same person", null, ItSeverityTO.LOW, "Keep the newer"), "edit", "checked");
			detail = alice.getIssueById(id);
			ItRecordTO row = detail.getRecord();
			assertEquals("bob", column(row, "assignee"));
			assertEquals(2, column(row, "status"));
			assertEquals("Same person", column(row, "label"));
			assertEquals(ItSeverityTO.LOW, row.getSeverity());
			assertEquals("Keep the newer", detail.getDescriptionText());
			assertEquals("asked the owner", detail.getHistory()[3].getComment());

			assertEquals(Arrays.asList("Open", "In progress", "Closed"),
					Arrays.stream(alice.getStatuses().getStatuses()).map(ItIssueState::getLabel).collect(Collectors.toList()));

			// Only an admin may delete the issues of others (deleteOthersIssues in the metadata).
			try {
				alice.deleteIssue(id);
				fail("alice deleted bob's issue");
			} catch (MdaItSecurityException expected) {
			}
		}
		// A new admin service is opened for the delete, and another one to check that it took
		// effect.
		try (IItService admin = open("admin")) {
			admin.deleteIssue(id);
		}
		try (IItService admin = open("admin")) {
			try {
				admin.getIssueById(id);
				fail("the deleted issue was found");
			} catch (MdaItException expected) {
			}
			assertEquals(0, admin.showIssues(new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(42L))).getInfoArray().length);
		}
		// In call order, the events are create, read, the step change, the assignee change, the
		// comment, the edit, the second read and the admin's delete. Shows, list searches, the
		// refused delete and the failed read add none. Index 3 is therefore the assignee change,
		// and it carries bob.
		assertEquals(Arrays.asList("ISSUE_CREATE", "ISSUE_READ", "ISSUE_UPDATE", "ISSUE_UPDATE", "ISSUE_COMMENT",
				"ISSUE_UPDATE", "ISSUE_READ", "ISSUE_DELETE"), operations(audit));
		assertEquals("bob", ((AtcAttributes) audit.get(3).getInfo()).get("ASSIGNEE"));

		// An issue imported from a CSV file is found on its record and can be read.
		File csv = tmp.newFile("issues.csv");
		// A semicolon-separated header line and one issue. Its action names INSTANCE.Person and
		// record 7, and its instance id belongs to entity 7, so showIssues for 7 finds it.
		Files.write(csv.toPath(), ("issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;"
				+ "issue_record_count;issue_problem;description_text;action\n"
				+ "Q#7#;INSTANCE.Person;ERP;MEDIUM;Imported;10;1;Wrong phone;Call back;RECORD#INSTANCE.Person#7\n")
				.getBytes(StandardCharsets.UTF_8));
		try (IItService alice = open("alice")) {
			alice.importTestIssues(csv.getPath());
		}
		// A new service reads what the closed one imported.
		try (IItService alice = open("alice")) {
			IdTO[] imported = alice.showIssues(new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(7L))).getInfoArray();
			assertEquals("Imported", column(alice.getIssueById(imported[0]).getRecord(), "label"));
		}
	}

	private static IdTO createIssue(IItService service) {
		ItActionLinkTO link = new ItActionLinkTO();
		link.setEntity(new MdaEntityIdTO(MdmEntityType.INSTANCE, null, "Person"));
		link.setEntityId(new long[] {42});
		// The issue is HIGH, from system CRM, linked to Person 42 through both its open action and
		// its instance id, and saved with action "create" and comment "found".
		return service.createIssue(new ItIssueCreateTO(ItIssueType.MDA_ISSUE,
				new ItIssueEditTO(null, "Duplicate person", "Two records of one person", ItSeverityTO.HIGH, "Merge them"),
				new ItOpenActionTO(ItIssueAction.RECORD, link), new ItIssueInstanceIdTO(ItIssueTypeActionId.Q, 42),
				"CRM", new MdaEntityIdTO(MdmEntityType.INSTANCE, null, "Person")), "create", "found").getResult();
	}

	private static void step(IItService service, IdTO id, String transition, String comment) {
		// The transition id doubles as its label, and the action is always "step".
		service.changeWfStep(id, new ItWfTransitionTO(transition, transition, null, null), comment, "step");
	}

	/**
	 * Only MdaItSecurityException counts as a refusal. Any other exception propagates and fails
	 * the test.
	 */
	private static void refused(Runnable call) {
		try {
			call.run();
			fail("allowed");
		} catch (MdaItSecurityException expected) {
		}
	}

	/** Admins (UserIsInRole) move any issue; only the assignee (UserIsAssignee) hands on an issue in progress. */
	@Test
	public void permissionsByRoleAndAssignee() throws Exception {
		// alice creates and starts the issue. bob is refused reassigning it to himself, while
		// alice hands it to him. Once bob is the assignee, alice is refused both taking it back
		// and resolving it, but admin may resolve it.
		try (IItService alice = open("alice"); IItService bob = open("bob"); IItService admin = open("admin")) {
			IdTO id = createIssue(alice);
			step(alice, id, "start", "begun");
			refused(() -> bob.changeIssueAssignee(id, new UserTO("bob"), "mine", "assign"));
			alice.changeIssueAssignee(id, new UserTO("bob"), "yours", "assign");
			refused(() -> alice.changeIssueAssignee(id, new UserTO("alice"), "mine", "assign"));
			refused(() -> step(alice, id, "resolve", "done"));
			step(admin, id, "resolve", "done");
		}
	}

	/**
	 * Resolving asks for a comment (ConditionalValidator, CommentIsPresent) and sends the issue to the
	 * CSV service and the ISM listener; a reopened HIGH issue goes on to work (ConditionalExecuteTransition,
	 * FieldValueTest), a LOW one stays open.
	 */
	@Test
	public void transitionsRunTheirPlugIns() throws Exception {
		try (IItService alice = open("alice")) {
			IdTO id = createIssue(alice);
			step(alice, id, "start", "begun");
			try {
				// A comment of a single space is rejected with the validator's message, as an
				// empty one would be.
				step(alice, id, "resolve", " ");
				fail("resolved without a comment");
			} catch (MdaItException e) {
				assertEquals("A comment is required to resolve an issue.", e.getMessage());
			}
			step(alice, id, "resolve", "merged");
			// Resolving moves the status to 3. Each service logs one entry for the resolution,
			// read within 5 seconds.
			assertEquals(3, column(alice.getIssueById(id).getRecord(), "status"));
			String csv = csvLog.poll(5, TimeUnit.SECONDS);
			assertTrue(csv, csv.startsWith("/issues: issue_id=" + id.getId() + " ") && csv.contains(" issue_label=Duplicate person ")
					&& csv.contains(" user=alice comment=merged transition_id=resolve "));
			String ism = ismLog.poll(5, TimeUnit.SECONDS);
			assertTrue(ism, ism.contains("<id>" + id.getId() + "</id>") && ism.contains("<comment>merged</comment>"));

			step(alice, id, "reopen", "again");
			// The issue is still HIGH, so reopening moves it on to status 2. Once it is LOW, a
			// second resolve and reopen leave it at 1.
			assertEquals(2, column(alice.getIssueById(id).getRecord(), "status"));
			alice.updateIssue(id, new ItIssueEditTO(null, null, null, ItSeverityTO.LOW, null), "edit", "minor");
			step(alice, id, "resolve", "merged");
			step(alice, id, "reopen", "again");
			assertEquals(1, column(alice.getIssueById(id).getRecord(), "status"));
		}
	}

	/**
	 * The cleansing type's services: the validator's codes make an issue unfixed (IssueFixed keeps it
	 * from being resolved), the proposal engine cleanses source values, and the online-services check
	 * reports the service once it is down.
	 */
	@Test
	public void cleansingServices() throws Exception {
		EppInstanceContext instance = ctx.createInstanceContext();
		IDataProvider data = instance.getDataProvider();
		IMdProvider md = data.getMetadataProvider();
		CleansingIssueType type = (CleansingIssueType) md.getIssueMetadata("cleansing");
		// The instance id and the assignee are both "alice".
		IIssue issue = data.createIssue(type, "CRM", "customer", "alice", "alice");
		issue.createAttribute("std_street").setValue("Mill Road \"Rear\"");
		issue.createAttribute("std_city").setValue("");
		// Validation keeps the street, quotes included, and reports the empty city as a "std"
		// message. That message leaves the issue unfixed, so resolving it is refused below.
		type.getIssueOperationManager().validate(issue, md);
		assertEquals("Mill Road \"Rear\"", issue.getAttribute("std_street").getValue());
		assertEquals("City is missing", issue.getMessages("std")[0].getMessage());
		issue.save("alice", "create", "imported");
		data.commit();
		IdTO id = new IdTO(issue.getId());
		try (IItService alice = open("alice")) {
			step(alice, id, "start", "begun");
			refused(() -> step(alice, id, "resolve", "done"));
		}
		// A second instance context reloads the committed issue. Revalidating it with a city
		// clears the message, and resolving then succeeds.
		EppInstanceContext later = ctx.createInstanceContext();
		issue = later.getDataProvider().getIssueById(id.getId());
		issue.getAttribute("std_city").setValue("Springfield");
		type.getIssueOperationManager().validate(issue, md);
		issue.save("alice", "edit", "cleansed");
		later.getDataProvider().commit();
		try (IItService alice = open("alice")) {
			step(alice, id, "resolve", "done");
		}
		// The issue has no label, problem text or region: the CSV service gets empty values for them.
		String posted;
		// The CSV service also logs the calls made by validation and the proposal engine, so
		// entries are skipped until the first one posted to /issues.
		do {
			posted = csvLog.poll(5, TimeUnit.SECONDS);
		} while (!posted.startsWith("/issues:"));
		assertTrue(posted, posted.contains(" issue_label= issue_description= issue_assignee=Alice Smith ")
				&& posted.endsWith(" custom_region="));

		Map<String, String> proposal = new HashMap<>();
		proposal.put("std_street", "Mill Road 1");
		proposal.put("std_city", "Springfield");
		Map<String, String> source = new HashMap<>();
		source.put("src_street", " mill  ROAD 1");
		source.put("src_city", "springfield");
		// Extra spaces and lower or mixed case in the source values are expected to produce
		// exactly one proposal with the standard values.
		assertEquals(Arrays.asList(proposal), new ArrayList<>(type.getProposalEngine().propose(source)));

		// No problems are reported while the service is up. Once it is stopped, one problem is
		// reported for each of its two endpoints, at the port it had.
		assertEquals(Arrays.asList(), checkOnlineServices(instance));
		csvService.stop();
		String url = "http://localhost:" + csvService.getPort();
		assertEquals(Arrays.asList("Unable to connect to proposal service '" + url + "/propose?columns=std_street,std_city'. Please start the service.",
				"Unable to connect to proposal service '" + url + "/validate'. Please start the service."), checkOnlineServices(instance));
		instance.dispose();
		later.dispose();
	}

	private static List<String> checkOnlineServices(EppInstanceContext instance) throws Exception {
		// A fresh DqitUser with no fields set is both the operation's user parameter and the
		// caller passed to execute.
		DqitUser user = new DqitUser();
		Map<String, Object> params = new HashMap<>();
		params.put("user", user);
		params.put("fixAuto", false);
		// Runs the check directly through a TaskExecutor.RunContext on the given instance, without
		// going through the executor. The result is then read back from the instance under the
		// type id check_svcs.
		new CheckOnlineServicesAvailabilityOperation().createInstance(params)
				.execute(new TaskExecutor.RunContext(instance, new TaskProgress(), 1L), user);
		return instance.getLastOperationResult("check_svcs").getProblems().stream()
				.map(IIntegrityOperation.OperationProblem::getDescription).collect(Collectors.toList());
	}
}
