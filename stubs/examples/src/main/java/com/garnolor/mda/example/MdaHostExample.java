// Example of the MDA web application's part in the issue service: it starts the DQC server stand-in and calls IItService.
package com.garnolor.mda.example;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.epp.context.IEppApplicationContext;
import com.garnolor.epp.mda.data.IItServiceProvider;
import com.garnolor.epp.mda.data.ItMdaVisitor;
import com.garnolor.lib.authclient.core.queries.ByNamesQuery;
import com.garnolor.lib.authclient.file.FileAuthManagerFactory;
import com.garnolor.mda.client.services.to.data.MdaColumnIdTO;
import com.garnolor.mda.client.services.to.data.MdaDataTypeTO;
import com.garnolor.mda.client.services.to.data.MdaEntityIdTO;
import com.garnolor.mda.client.services.to.data.MdaIssueSearchRequestTO;
import com.garnolor.mda.client.services.to.data.MdaTypedDataObjectTO;
import com.garnolor.mda.client.services.to.data.filters.MdaTableFilterTO;
import com.garnolor.mda.it.shared.IItService;
import com.garnolor.mda.it.shared.MdaItException;
import com.garnolor.mda.it.shared.constant.ItIssueAction;
import com.garnolor.mda.it.shared.constant.ItIssueType;
import com.garnolor.mda.it.shared.constant.ItIssueTypeActionId;
import com.garnolor.mda.it.shared.to.ItIssueDetailTO;
import com.garnolor.mda.it.shared.to.ItIssueInfoArrayTO;
import com.garnolor.mda.it.shared.to.ItIssueListTO;
import com.garnolor.mda.it.shared.to.in.ItActionLinkTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoArrayTO;
import com.garnolor.mda.it.shared.to.in.ItEntityInfoTO;
import com.garnolor.mda.it.shared.to.in.ItHistoryTO;
import com.garnolor.mda.it.shared.to.in.ItIssueCreateTO;
import com.garnolor.mda.it.shared.to.in.ItIssueEditTO;
import com.garnolor.mda.it.shared.to.in.ItIssueInstanceIdTO;
import com.garnolor.mda.it.shared.to.in.ItOpenActionTO;
import com.garnolor.mda.it.shared.to.in.ItRecordTO;
import com.garnolor.mda.it.shared.to.in.ItSeverityTO;
import com.garnolor.mda.it.shared.to.in.ItWfTransitionTO;
import com.garnolor.mda.shared.issues.IMdaIssueLabelProvider;
import com.garnolor.mdm.shared.to.IdTO;
import com.garnolor.mdm.shared.to.UserTO;
import com.garnolor.nme.shared.MdmEntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Does what the MDA web application does with the issue service, in the server's JVM: starts the
 * server of the given configuration (server-mda.xml), finds the IItServiceProvider the MDA
 * component registered, hands it a visitor (an event bus that prints the audit events, a label
 * provider with no labels of its own), opens services for users of the users file and calls each
 * IItService method, printing the results. Stops the server at the end.
 * <p>
 * Usage: {@code MdaHostExample server-mda.xml}
 */
public class MdaHostExample {

	private static IEppApplicationContext context;
	private static IItServiceProvider provider;

	public static void main(String[] args) throws Exception {
		// Port 0: the example needs no HTTP, so any free port.
		DqcServerHost host = new DqcServerHost(new File(args[0]), 0);
		host.start();
		try {
			context = host.getServiceRegistry().findService(IEppApplicationContext.class);
			provider = host.getServiceRegistry().findService(IItServiceProvider.class);
			provider.setItMdaVisitor(new ItMdaVisitor() {
				public String normalizeEntityIdToString(MdaEntityIdTO entityId) {
					return entityId.toString();
				}

				public IEventBus getEventBus() {
					return e -> System.out.println("  audit: " + e.getSource().getOperation() + " by "
							+ e.getSource().getUsername() + " " + e.getInfo());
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
			});
			run();
		} finally {
			host.stop();
		}
	}

	private static void run() throws Exception {
		MdaEntityIdTO person = new MdaEntityIdTO(MdmEntityType.INSTANCE, null, "Person");
		IdTO id;
		try (IItService alice = open("alice")) {
			ItActionLinkTO link = new ItActionLinkTO();
			link.setEntity(person);
			link.setEntityId(new long[] {42});
			id = alice.createIssue(new ItIssueCreateTO(ItIssueType.MDA_ISSUE,
					new ItIssueEditTO(null, "Duplicate person", "Two records of one person", ItSeverityTO.HIGH, "Merge them"),
					new ItOpenActionTO(ItIssueAction.RECORD, link), new ItIssueInstanceIdTO(ItIssueTypeActionId.Q, 42),
					"CRM", person), "create", "found").getResult();
			System.out.println("createIssue: id " + id);

			ItIssueInfoArrayTO shown = alice.showIssues(new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(42L)));
			System.out.println("showIssues(Person 42): " + Arrays.toString(shown.getInfoArray()) + ", canCreate " + shown.isCanCreate());
			MdaTableFilterTO filter = new MdaTableFilterTO(new MdaTableFilterTO.MdaTableColumnFilterTO[] {
					new MdaTableFilterTO.MdaTableColumnFilterTO("EQ", new MdaColumnIdTO("system", "System"),
							new MdaTableFilterTO.Operand(MdaTypedDataObjectTO.objectTo("CRM", MdaDataTypeTO.STRING), true))},
					new MdaTableFilterTO.MdaTableOrderTO[0], false);
			print("getIssueList(system = CRM, page of 20)", alice.getIssueList(new MdaIssueSearchRequestTO(filter, null, false, 0, 20)));
			print("getIssuesByIds(" + id + ")", alice.getIssuesByIds(new ItIssueInfoArrayTO(new IdTO[] {id})));
			print("getIssueById", alice.getIssueById(id));

			alice.changeWfStep(id, new ItWfTransitionTO("start", "Start work", null, null), "begun", "step");
			alice.changeIssueAssignee(id, new UserTO("bob"), "yours", "assign");
			alice.addComment(id, "asked the owner", "comment");
			alice.updateIssue(id, new ItIssueEditTO(null, "Same person", null, ItSeverityTO.LOW, "Keep the newer"), "edit", "checked");
			print("getIssueById after changeIssueAssignee, changeWfStep, addComment, updateIssue", alice.getIssueById(id));
			System.out.println("getStatuses: " + Arrays.stream(alice.getStatuses().getStatuses())
					.map(s -> s.getId() + " " + s.getLabel()).collect(Collectors.toList()));
			try {
				alice.deleteIssue(id);
			} catch (MdaItException e) {
				System.out.println("deleteIssue by alice: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		try (IItService bob = open("bob")) {
			// Resolving needs a comment; it then sends the issue to the online CSV service and the ISM listener.
			ItWfTransitionTO resolve = new ItWfTransitionTO("resolve", "Resolve", null, null);
			try {
				bob.changeWfStep(id, resolve, "", "step");
			} catch (MdaItException e) {
				System.out.println("changeWfStep(resolve) without a comment: " + e.getMessage());
			}
			bob.changeWfStep(id, resolve, "kept the newer record", "step");
			print("getIssueById after changeWfStep(resolve) by bob", bob.getIssueById(id));
		}
		try (IItService admin = open("admin")) {
			admin.deleteIssue(id);
			System.out.println("deleteIssue by admin: done");
		}
		try (IItService admin = open("admin")) {
			try {
				admin.getIssueById(id);
			} catch (MdaItException e) {
				System.out.println("getIssueById after deleteIssue: " + e.getMessage());
			}
			System.out.println("showIssues(Person 42): " + Arrays.toString(admin.showIssues(
					new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(42L))).getInfoArray()));

			File csv = File.createTempFile("mda-issues", ".csv");
			Files.write(csv.toPath(), ("issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;"
					+ "issue_record_count;issue_problem;description_text;action\n"
					+ "Q#7#;INSTANCE.Person;ERP;MEDIUM;Imported;10;1;Wrong phone;Call back;RECORD#INSTANCE.Person#7\n")
					.getBytes(StandardCharsets.UTF_8));
			admin.importTestIssues(csv.getPath());
			csv.delete();
		}
		try (IItService admin = open("admin")) {
			System.out.println("importTestIssues, then showIssues(Person 7): " + Arrays.toString(admin.showIssues(
					new ItEntityInfoArrayTO(ItIssueTypeActionId.Q, new ItEntityInfoTO(7L))).getInfoArray()));
		}
	}

	/** A service for a user of the users file, holding the roles given there; closing it ends its session. */
	private static IItService open(String username) throws Exception {
		List<String> roles = context.getAuthManager().searchUsers(ByNamesQuery.builder().name(username).build()).get(0)
				.getAttributes().get(FileAuthManagerFactory.ATTR_ROLES);
		return provider.createProxyService(new IIdentity() {
			public String getName() {
				return username;
			}

			public boolean hasRole(String role) {
				return roles.contains(role);
			}
		});
	}

	private static void print(String call, ItIssueListTO list) {
		System.out.println(call + ": " + list.getCount() + " issue(s)");
		for (ItRecordTO row : list.getIssues()) {
			System.out.println("  " + row(row));
		}
	}

	private static void print(String call, ItIssueDetailTO detail) {
		System.out.println(call + ": " + row(detail.getRecord()) + ", description " + detail.getDescriptionText());
		for (ItHistoryTO h : detail.getHistory()) {
			System.out.println("  history " + h.getVersion() + ": " + h.getAction() + ", " + h.getComment());
		}
		for (ItOpenActionTO a : detail.getOpenActions()) {
			System.out.println("  open action: " + a.getAction() + " " + a.getLink().getEntity() + " "
					+ Arrays.toString(a.getLink().getEntityIds()));
		}
		System.out.println("  transitions: " + Arrays.stream(detail.getTransitions()).map(ItWfTransitionTO::getId)
				.collect(Collectors.toList()));
	}

	private static String row(ItRecordTO row) {
		return "id " + row.getId() + ", severity " + row.getSeverity() + ", " + Arrays.stream(row.getValues())
				.map(v -> v.getColumn().getColumnName() + "=" + v.getValue().toObject()).collect(Collectors.joining(", "));
	}
}
