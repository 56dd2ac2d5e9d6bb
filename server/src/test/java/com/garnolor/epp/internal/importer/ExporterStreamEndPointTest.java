package com.garnolor.epp.internal.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.epp.context.IEppApplicationContext;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.operations.TaskExecutor;
import com.garnolor.epp.core.operations.tasks.ImportIssuesTask;
import com.garnolor.epp.core.operations.tasks.TaskProgress;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.importer.core.ImportMode;
import com.garnolor.epp.internal.exporter.DownloaderException;
import com.garnolor.epp.internal.exporter.IssueDowloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports issues from the shipped server configuration through the client's IssueDowloader, as
 * CsvExporter does.
 */
public class ExporterStreamEndPointTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsTheIssuesOfATypeWithFilters() throws Exception {
		File dir = tmp.newFolder("config");
		for (File f : new File("../config").listFiles(File::isFile)) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		File csv = tmp.newFile("in.csv");
		Files.write(csv.toPath(), ("issue_instance_id;issue_entity;issue_system;issue_severity;issue_label;issue_score;"
				+ "issue_problem;issue_record_count;name;email;region\n"
				+ "1;customer;CRM;HIGH;Bad mail;10;mail;1;Ann;ann@x;North\n"
				+ "2;customer;ERP;LOW;Dup;5;dup;2;Bob;bob@x;South\n").getBytes(StandardCharsets.UTF_8));
		DqcServerHost host = new DqcServerHost(new File(dir, "server.xml"), 0);
		host.start();
		try {
			IEppApplicationContext ctx = host.getServiceRegistry().findService(IEppApplicationContext.class);
			ImportIssuesTask.ImportIssuesConfigBean config = new ImportIssuesTask.ImportIssuesConfigBean();
			config.setIssueType("general");
			config.setImportMode(ImportMode.FULL);
			DqitUser admin = EppUtil.findUser(ctx.getAuthManager(), "admin");
			TaskExecutor.RunContext run = new TaskExecutor.RunContext(ctx.createInstanceContext(), new TaskProgress(), 1L);
			new ImportIssuesTask(csv, admin, config).execute(run, admin);
			run.getInstanceContext().getDataProvider().commit();
			run.dispose();

			IssueDowloader downloader = new IssueDowloader(new UrlResource("http://localhost:" + host.getPort() + "/", "admin", null));
			File out = tmp.newFile("out.csv");
			assertEquals(2, downloader.download("general", out).getIssueCount());
			List<String> lines = Files.readAllLines(out.toPath());
			assertEquals("\"issue_id\";\"issue_entity\";\"issue_system\";\"issue_instance_id\";\"issue_status\";\"issue_score\";"
					+ "\"issue_record_count\";\"issue_severity\";\"issue_label\";\"issue_problem\";\"name\";\"email\";\"region\"", lines.get(0));
			assertEquals(3, lines.size());

			downloader.setSystem("ERP");
			assertEquals(1, downloader.download("general", out).getIssueCount());
			lines = Files.readAllLines(out.toPath());
			assertEquals(2, lines.size());
			assertEquals("\"customer\";\"ERP\";\"2\";\"1\";\"5\";\"2\";\"LOW\";\"Dup\";\"dup\";\"Bob\";\"bob@x\";\"South\"",
					lines.get(1).substring(lines.get(1).indexOf(';') + 1));

			try {
				downloader.download("nosuch", out);
				fail();
			} catch (DownloaderException e) {
				assertEquals("Issue type 'nosuch' not found.", e.getMessage());
			}
		} finally {
			host.stop();
		}
	}
}
