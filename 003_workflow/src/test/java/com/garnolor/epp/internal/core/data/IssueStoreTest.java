/*
 * Runs every test twice, once per shipped config: the database store on a fresh in-memory H2
 * database, and the XML store. Before each test, a copy of the config folder is patched so that
 * "general" issues get a visibleTo attribute naming the roles that may see them. The context is
 * then started and one data provider is taken from it. Tests create issues, commit them and switch
 * to a new provider through reopen, then read back what was stored. Tests that need an index, a
 * rollback or a search without parameters skip the other store through assumeTrue.
 */
package com.garnolor.epp.internal.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.epp.context.EppApplicationContext;
import com.garnolor.epp.core.data.GroupResult;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IDbDataProviderFactory;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueAttachment;
import com.garnolor.epp.core.data.IIssueInList;
import com.garnolor.epp.core.data.IIssueSearchParameters;
import com.garnolor.epp.core.data.IssueSearchParameters;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.data.lucene.IndexRepository;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;
import com.garnolor.epp.internal.core.data.db.DbDataProviderFactory;
import com.garnolor.epp.internal.core.data.db.DbIssueDataProvider;
import com.garnolor.epp.internal.core.data.db.IIndexRepositoryAccessor;
import com.garnolor.epp.internal.core.data.db.LaunchingProgressMonitor;
import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The jobs of the two issue stores, each built from a copy of a shipped config as the server builds
 * it: config.xml (database on in-memory H2, with its Lucene index) and config-xml.xml (XML file).
 */
@RunWith(Parameterized.class)
public class IssueStoreTest {

	/**
	 * Each array element becomes configName for one full run of the class. The "{0}" pattern puts
	 * the file name into the test names.
	 */
	@Parameters(name = "{0}")
	public static Object[] configs() {
		return new Object[] {"config.xml", "config-xml.xml"};
	}

	@Parameter
	public String configName;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts databases across the class so each test gets its own named H2 database.
	 * DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its connections close, so reusing
	 * a name would carry issues over from an earlier test.
	 */
	private static int databases;
	private final JdbcDataSource ds = new JdbcDataSource();
	private File config;
	private EppApplicationContext ctx;
	private IDataProvider dp;

	@Before
	public void start() throws Exception {
		File dir = tmp.newFolder("config");
		for (File f : new File("../config").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		// Issues of type "general" are shown only to the roles listed in their attribute "visibleTo".
		File md = new File(dir, "metadata.xml");
		// replaceFirst inserts visibleTo only into the first customAttributes element. replace
		// adds roles="visibleTo" to every id="general" in the file.
		String xml = new String(Files.readAllBytes(md.toPath()), StandardCharsets.UTF_8)
				.replaceFirst("<customAttributes>", "<customAttributes><customAttribute name=\"visibleTo\">"
						+ "<type class=\"com.garnolor.epp.core.attributes.Text\" lookupType=\"TERM\"/></customAttribute>")
				.replace("id=\"general\"", "id=\"general\" roles=\"visibleTo\"");
		Files.write(md.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		config = new File(dir, configName);
		// The prefix increment makes the first database stores1.
		ds.setURL("jdbc:h2:mem:stores" + ++databases + ";DB_CLOSE_DELAY=-1");
		startContext();
	}

	private void startContext() throws Exception {
		ctx = new EppApplicationContext(config, new StdOutLogger(), name -> DataSourceImpl.create(ds, null, null));
		ctx.start();
		// Only the data provider is kept. stop disposes it and then the context, and tests that
		// restart the context call startContext again, which replaces both fields.
		dp = ctx.createInstanceContext().getDataProvider();
	}

	@After
	public void stop() throws Exception {
		dp.dispose();
		ctx.dispose();
	}

	/**
	 * Tells the two parameter runs apart by the provider's class. Tests use it in assumeTrue to
	 * skip the store that lacks a feature.
	 */
	private boolean db() {
		return dp instanceof DbIssueDataProvider;
	}

	/** Commits, then goes on with a new provider, which reads what the last one stored. */
	private void reopen() throws Exception {
		// The commit must come before dispose, or the next provider would not read the issues
		// saved through this one.
		dp.commit();
		dp.dispose();
		dp = ctx.createInstanceContext().getDataProvider();
	}

	/**
	 * Saves a "general" issue without committing it. Its instance id is system and region joined
	 * by a dash, for example "CRM-EU". A null visibleTo leaves the issue visible to every caller,
	 * as rolesOfTheIssueTypeLimitWhoFindsAnIssue shows.
	 */
	private IIssue create(String system, String region, String visibleTo) {
		IIssue issue = dp.createIssue(dp.getMetadataProvider().getIssueMetadata("general"), system, "customer",
				system + "-" + region, "alice");
		issue.setLabel("Duplicate customer");
		issue.setProblem("Two records share a tax id");
		issue.setCustomAttributeValue("region", region);
		issue.setCustomAttributeValue("visibleTo", visibleTo);
		issue.save("alice", "create", "reported");
		return issue;
	}

	/**
	 * Reads the arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
	 * and a key that is not a String throws ClassCastException.
	 */
	private static IssueSearchParameters params(Object... keysAndValues) {
		IssueSearchParameters p = new IssueSearchParameters();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	private long[] find(IIssueSearchParameters p, int offset, int count, String sort, boolean descending) {
		// Keeps the order the provider returns, so the tests' expected arrays check sorting and
		// paging as well as membership.
		List<IIssue> found = dp.findIssues(p, offset, count, true, sort, descending);
		long[] ids = new long[found.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = found.get(i).getId();
		}
		return ids;
	}

	private static String read(IIssueAttachment att) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = att.openStream()) {
			FsUtil.copy(in, out);
		}
		// The bytes are decoded as UTF-8, matching how bytes encodes the attachment content.
		return out.toString("UTF-8");
	}

	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void savedIssueIsLoadedWithItsHistory() throws Exception {
		IIssue issue = create("CRM", "EU", null);
		issue.createAttribute("name").setValue("John");
		issue.setMessages("std", new Message[] {new Message(IssueSeverity.HIGH, "Invalid e-mail address")});
		// The second save adds a history entry, and the save after reopen adds a third. That gives
		// the three entries asserted below: items 1 to 3 in save order, item 1 carrying create's
		// comment and item 3 carrying raise's action.
		issue.save("alice", "edit", "name added");
		long id = issue.getId();
		reopen();
		issue = dp.getIssueById(id);
		issue.setSeverity(IssueSeverity.HIGH);
		issue.save("bob", "raise", "urgent");
		reopen();

		issue = dp.getIssueById(id);
		assertEquals("Duplicate customer", issue.getLabel());
		assertEquals("EU", issue.getCustomAttributeValue("region"));
		assertEquals("John", issue.getAttribute("name").getValue());
		assertEquals("Invalid e-mail address", issue.getMessages("std")[0].getMessage());
		assertEquals(IssueSeverity.HIGH, issue.getSeverity());
		assertEquals("bob", issue.getLastEditorName());
		assertEquals(3, issue.getHistory().size());
		assertEquals("reported", issue.getHistoryItem(1).getComment());
		assertEquals("raise", issue.getHistoryItem(3).getAction());
		// No issue has this id, so the lookup returns null rather than throwing.
		assertNull(dp.getIssueById(id + 1000));
	}

	@Test
	public void attachmentsAreAddedOverwrittenAndDeleted() throws Exception {
		IIssue issue = create("CRM", "EU", null);
		// The size argument matches the content: "abc" is 3 bytes, and "hello" below is 5.
		issue.addAttachment("evidence.txt", 3, bytes("abc"));
		issue.save("alice", "attach", null);
		reopen();
		issue = dp.getIssueById(issue.getId());
		IIssueAttachment att = issue.getAttachments().get(0);
		assertEquals("evidence.txt", att.getFileName());
		assertEquals("abc", read(att));
		att.overwriteWith(bytes("hello"), 5);
		issue.save("alice", "attach", null);
		reopen();
		issue = dp.getIssueById(issue.getId());
		// The attachment is found again by id after reopen. The stored size must follow the
		// overwrite.
		att = issue.getAttachmentById(att.getId());
		assertEquals("hello", read(att));
		assertEquals(5, att.getFileSize());
		issue.deleteAttachment(att);
		issue.save("alice", "detach", null);
		reopen();
		assertEquals(0, dp.getIssueById(issue.getId()).getAttachments().size());
	}

	/** On the database, system fields alone are searched in SQL, a custom attribute takes the index. */
	@Test
	public void searchesBySystemFieldsAndCustomAttributesWithPagingSortingAndCounts() throws Exception {
		// Every issue except index 1 is raised to HIGH. The checks below rely on ids growing in
		// creation order. CRM matches 0, 1 and 2; sorted by id descending that is 2, 1, 0, and
		// offset 1 with count 1 gives ids[1]. EU matches 0, 2 and 3, so descending ids take 3 and
		// 2, and ascending from offset 1 takes 2 and 3. Sorting by system descending puts ERP's 3
		// before CRM's 0 and 2.
		long[] ids = new long[5];
		String[][] data = {{"CRM", "EU"}, {"CRM", "US"}, {"CRM", "EU"}, {"ERP", "EU"}, {"ERP", "US"}};
		for (int i = 0; i < ids.length; i++) {
			IIssue issue = create(data[i][0], data[i][1], null);
			if (i != 1) {
				issue.setSeverity(IssueSeverity.HIGH);
				issue.save("alice", "raise", null);
			}
			ids[i] = issue.getId();
		}
		reopen();

		assertEquals(3, dp.countIssues(params("system", "CRM")));
		assertArrayEquals(new long[] {ids[1]}, find(params("system", "CRM"), 1, 1, "id", true));
		assertArrayEquals(new long[] {ids[0], ids[2]}, find(params("system", "CRM", "severity", IssueSeverity.HIGH), 0, 5, "id", false));
		assertEquals(3, dp.countIssues(params("region", "EU")));
		assertArrayEquals(new long[] {ids[3], ids[2]}, find(params("region", "EU"), 0, 2, "id", true));
		assertArrayEquals(new long[] {ids[2], ids[3]}, find(params("region", "EU"), 1, 5, "id", false));
		assertArrayEquals(new long[] {ids[3], ids[0], ids[2]}, find(params("region", "EU"), 0, 5, "system", true));
		// Only ids[4] is both ERP and US. This mixes a system field with the custom attribute in
		// one query.
		assertArrayEquals(new long[] {ids[4]}, find(params("type", "general", "system", "ERP", "region", "US"), 0, 5, "id", false));
	}

	@Test
	public void rolesOfTheIssueTypeLimitWhoFindsAnIssue() throws Exception {
		// alice holds only dqit_user, so she should see the second issue, whose comma-separated
		// list names her role, and the third, which has no list, but not the first.
		long admin = create("CRM", "EU", "dqit_admin").getId();
		long user = create("CRM", "EU", "dqit_admin, dqit_user").getId();
		long all = create("CRM", "EU", null).getId();
		reopen();
		IIdentity alice = new IIdentity() {
			@Override
			public String getName() {
				return "alice";
			}

			@Override
			public boolean hasRole(String role) {
				return "dqit_user".equals(role);
			}
		};
		// The role limit is checked both on a system-field search and on a custom-attribute
		// search, with counts as well as results.
		for (IssueSearchParameters p : new IssueSearchParameters[] {params("system", "CRM"), params("region", "EU")}) {
			p.setIdentity(alice);
			assertArrayEquals(new long[] {user, all}, find(p, 0, 5, "id", false));
			assertEquals(2, dp.countIssues(p));
		}
		// The program's own jobs (export, maintenance, index rebuild) search without a caller.
		assertArrayEquals(new long[] {admin, user, all}, find(params("system", "CRM"), 0, 5, "id", false));
		assertEquals(3, dp.countIssues(params("region", "EU")));
	}

	@Test
	public void countsAreGroupedAndCommitKeepsWhatRollbackDrops() throws Exception {
		long kept = create("CRM", "EU", null).getId();
		create("CRM", "US", null);
		create("ERP", "EU", null);
		// The commit comes first, so the three issues are already stored when they are grouped and
		// when the rollback comes. Grouping by system gives CRM 2 (EU and US) and ERP 1.
		dp.commit();
		Map<Object, Long> counts = new HashMap<>();
		for (GroupResult g : dp.findGrouped(List.of("system"), params("type", "general"))) {
			counts.put(g.getData()[0], g.getCount());
		}
		assertEquals(Map.of("CRM", 2L, "ERP", 1L), counts);

		assumeTrue("the XML store keeps every change until it is disposed", db());
		long dropped = create("ERP", "US", null).getId();
		// The rollback drops only the issue created after the commit. So after reopen, region US
		// still counts just the committed CRM-US issue.
		dp.rollback();
		reopen();
		assertNotNull(dp.getIssueById(kept));
		assertNull(dp.getIssueById(dropped));
		assertEquals(1, dp.countIssues(params("region", "US")));
	}

	@Test
	public void indexIsCheckedAndRebuiltAgainstTheDatabase() throws Exception {
		assumeTrue("only the database store has an index", db());
		for (String region : new String[] {"EU", "US", "EU"}) {
			create("CRM", region, null);
		}
		reopen();
		DbIssueDataProvider p = (DbIssueDataProvider) dp;
		LaunchingProgressMonitor monitor = new LaunchingProgressMonitor(new StdOutLogger());
		// null means the index agrees with the database. After markIndexDirty the check reports a
		// problem until reindexIssues, which returns 3, one for each stored issue.
		assertNull(p.checkDataIndex(monitor));
		p.markIndexDirty();
		assertNotNull(p.checkDataIndex(monitor));
		assertEquals(3, p.reindexIssues(monitor, "rebuild"));
		assertNull(p.checkDataIndex(monitor));

		// A server whose index was lost rebuilds it from the database when it starts.
		stop();
		// stop has already disposed the provider and the context, so the index files under indexes
		// next to the config can be deleted. @After will then dispose the new context that
		// startContext creates.
		for (File f : new File(config.getParentFile(), "indexes").listFiles()) {
			f.delete();
		}
		startContext();
		// A region search goes through the index, so 2 EU issues can only be counted once the
		// index has been rebuilt on start.
		assertEquals(2, dp.countIssues(params("region", "EU")));
	}

	@Test
	public void listedIssuesAreMatchedByInstanceIdsAsLongAsTheIssueTableTakes() throws Exception {
		// The instance id is "CRM-" and the region, 61 characters.
		long id = create("CRM", "EU-0000000000-0000000000-0000000000-0000000000-0000000001", null).getId();
		reopen();
		// The list matches requests by system, entity and instance id against stored issues.
		IIssueInList list = dp.createIssueInlist(dp.getMetadataProvider().getIssueMetadata("general"), null, null);
		list.addIssueRequest("CRM", "customer", "CRM-EU-0000000000-0000000000-0000000000-0000000000-0000000001");
		IDisposableIterable<IIssueInList.IssueEntry> matched = list.getMatchedIssues();
		assertEquals(id, matched.iterator().next().getIssue().getId());
		// The matched iterable is disposed before the list that produced it.
		matched.dispose();
		list.dispose();
	}

	@Test
	public void indexMatchesPhrasesOfDashedWordsLongIntervalsAndGivesTypedEntries() throws Exception {
		assumeTrue("only the database store has an index", db());
		IIssue dashed = create("CRM", "EU", null);
		dashed.setLabel("E-mail of John is invalid");
		dashed.save("alice", "edit", null);
		long first = dashed.getId();
		long second = create("CRM", "EU", null).getId();
		reopen();

		// The lower-case phrase must match the label "E-mail of John is invalid", dash included.
		assertArrayEquals(new long[] {first}, find(params("label", "e-mail of John", "region", "EU"), 0, 5, "id", false));
		// An id array holding Long.MAX_VALUE next to a real id must still find only the real
		// issue.
		assertArrayEquals(new long[] {second}, find(params("id", new Long[] {second, Long.MAX_VALUE}, "region", "EU"), 0, 5, "id", false));
		IIndexRepositoryAccessor index = ((DbIssueDataProvider) dp).getIndexRepoAccess();
		// Two issues are indexed, and only second lies outside the range from first to first,
		// hence 1.
		assertEquals(1, index.searchOutOfRangeCount(first, first));
		assertEquals(first, index.searchByIdRange(first, first, new int[1]).iterator().next().get("id"));

		RepoFieldInfo city = new RepoFieldInfo("city", IndexRepository.LuceneFieldDataType.STRING, EppDataLookupType.STRING,
				IndexRepository.FieldPresenceMode.OPTIONAL, Field.Store.YES);
		Document doc = new Document();
		for (IndexableField f : city.createFields("Prague")) {
			doc.add(f);
		}
		// The field is built from "Prague" and read back from the document as "prague".
		assertEquals("prague", city.readFieldData(doc));
	}

	@Test
	public void storeOnADatabaseThatCannotBeReachedFailsToStart() throws Exception {
		assumeTrue("only the database store has a database", db());
		JdbcDataSource missing = new JdbcDataSource();
		// H2's IFEXISTS=TRUE refuses to create a database that is not there yet. Connecting to the
		// missing file therefore fails instead of making an empty database.
		missing.setURL("jdbc:h2:" + new File(tmp.getRoot(), "missing").getAbsolutePath() + ";IFEXISTS=TRUE");
		// As the MDA variant's factory calls it, through the interface.
		IDbDataProviderFactory factory = new DbDataProviderFactory();
		try {
			// The failure must surface from initWithoutIndex itself as an SQLException; reaching
			// fail means the factory started without a database.
			factory.initWithoutIndex(tmp.newFolder("mda"), dp.getMetadataProvider(), new StdOutLogger(),
					name -> DataSourceImpl.create(missing, null, null));
			fail("the factory went on without its tables");
		} catch (SQLException expected) {
			// the database's own error reaches the caller
		}
	}

	@Test
	public void copiedAttributeMatchesItsNamesRegardlessOfCase() throws Exception {
		IIssue issue = create("CRM", "EU", null);
		issue.createAttribute("record").createAttribute("Name").setValue("John");
		IAttributeNode copy = issue.createAttribute("result");
		// The child was created as "Name" but is looked up in the copy as "name".
		copy.deepCopyFrom(issue.getAttribute("record"));
		assertEquals("John", copy.getAttributes().get("name").getValue());
	}

	@Test
	public void searchWithoutParametersLeavesOutIssuesOfTypesNoLongerInTheMetadata() throws Exception {
		assumeTrue("only the XML store takes a search without parameters", !db());
		// Neither issue is committed; per the assumption message above, the XML store keeps these
		// changes until stop disposes it.
		long kept = create("CRM", "EU", null).getId();
		IIssue other = dp.createIssue(dp.getMetadataProvider().getIssueMetadata("merge"), "CRM", "customer", "9", "alice");
		other.setLabel("Duplicate customer");
		other.setProblem("Two records share a tax id");
		other.save("alice", "create", null);
		stop();
		File md = new File(config.getParentFile(), "metadata.xml");
		String xml = new String(Files.readAllBytes(md.toPath()), StandardCharsets.UTF_8);
		// Renaming the type id in the metadata leaves the stored "merge" issue with a type the
		// restarted context no longer knows.
		Files.write(md.toPath(), xml.replace("id=\"merge\"", "id=\"merge2\"").getBytes(StandardCharsets.UTF_8));
		startContext();
		// Passing null parameters searches everything; the issue of the unknown type is left out
		// rather than failing the search.
		assertArrayEquals(new long[] {kept}, find(null, 0, 5, "id", false));
	}
}
