/*
 * Builds a full application context from copies of the shipped config files and checks what it
 * yields: tables in an H2 in-memory database, the workflow's statuses, the metadata's issue types,
 * a trimmed sort column name, and the error for a config without a metadata file. Each test copies
 * the config folder into its own temporary folder, edits the copy as it needs and starts the
 * context from it. The lambda given to the constructor is how the context asks for a data source
 * by name.
 */
package com.garnolor.epp.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.md.NavigatorConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the shipped configuration (folder config/ of the project) as the server does.
 */
public class EppApplicationContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The shipped files are copied, because the store creates its index and attachment folders beside config.xml. */
	private File copyShippedConfig() throws Exception {
		// Each test gets a new folder from the rule, so edits to the copy never reach the shipped
		// files or other tests.
		File dir = tmp.newFolder("config");
		// Relative to the working directory, which must be the module folder for ../config to be
		// found; Files.copy on a subfolder creates it empty, so only top-level files arrive with
		// content.
		for (File f : new File("../config").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		return new File(dir, "config.xml");
	}

	@Test
	public void loadsShippedConfig() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive when the context closes its
		// connections, so the test can still read the tables.
		ds.setURL("jdbc:h2:mem:context;DB_CLOSE_DELAY=-1");
		EppApplicationContext ctx = new EppApplicationContext(copyShippedConfig(), new StdOutLogger(),
				name -> {
					// Fails the test if the config asks for any data source but jdbc/dqit.
					assertEquals("jdbc/dqit", name);
					return DataSourceImpl.create(ds, null, null);
				});
		ctx.start();
		// The LIKE pattern DQIT_ISSUE% is upper case since H2 stores unquoted names that way; one
		// matching table is enough.
		try (Connection c = ds.getConnection(); ResultSet rs = c.getMetaData().getTables(null, null, "DQIT_ISSUE%", null)) {
			assertTrue("issue tables created", rs.next());
		}
		assertEquals(3, ctx.getWorkflowEngine().getAllStatuses().size());
		assertNotNull(ctx.getWorkflowEngine().getWorkflowById("default"));

		EppInstanceContext instance = ctx.createInstanceContext();
		IDataProvider provider = instance.getDataProvider();
		// A set comparison, so the order in which the provider returns the ids doesn't matter.
		assertEquals(new HashSet<>(Arrays.asList("general", "cleansing", "merge", "choice", "inconsistency")),
				provider.getMetadataProvider().getIssueTypesIds());
		instance.dispose();
		ctx.dispose();
	}

	@Test
	public void defaultSortColumnNameIsTrimmedLikeTheColumns() throws Exception {
		File config = copyShippedConfig();
		File md = new File(config.getParentFile(), "metadata.xml");
		String xml = new String(Files.readAllBytes(md.toPath()), StandardCharsets.UTF_8);
		// Surrounds the id with spaces in the copy; the navigator must trim it for the column id
		// to be found.
		Files.write(md.toPath(), xml.replace("defaultSortColumn=\"id\"", "defaultSortColumn=\" id \"").getBytes(StandardCharsets.UTF_8));
		// The lambda returns null for any name; this test starts from config-xml.xml instead of
		// config.xml.
		EppApplicationContext ctx = new EppApplicationContext(new File(config.getParentFile(), "config-xml.xml"), new StdOutLogger(), name -> null);
		ctx.start();
		EppInstanceContext instance = ctx.createInstanceContext();
		NavigatorConfiguration nav = instance.getDataProvider().getMetadataProvider().getNavigatorConfiguration();
		assertNotNull(nav.getColumnByName(nav.getDefaultSortColumnName()));
		instance.dispose();
		ctx.dispose();
	}

	@Test
	public void configWithoutMetadataFileFails() throws Exception {
		File config = copyShippedConfig();
		String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// Removes the file attribute from the copy's config.xml; the constructor alone must then
		// throw, before start is called.
		Files.write(config.toPath(), xml.replace(" file=\"metadata.xml\"", "").getBytes(StandardCharsets.UTF_8));
		try {
			new EppApplicationContext(config, new StdOutLogger(), name -> null);
			fail("a config without a metadata file was accepted");
		} catch (IllegalStateException e) {
			// The exact message is compared, so rewording it breaks this test.
			assertEquals("No file specified for metadataProvider!", e.getMessage());
		}
	}
}
