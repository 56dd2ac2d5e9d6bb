/*
 * Each test copies the project's config folder into a fresh temporary folder, starts the server on
 * a free port through ShippedConfigServer and queries it over HTTP. It then stops the host in a
 * finally block, so the port and worker threads are released even when an assertion fails. The
 * first test checks the metadata listing, then the importer's answer for an unknown job, then that
 * no task worker thread remains. The second test checks how the local importer escapes a parameter
 * it echoes.
 */
package com.garnolor.server.component.dqit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnolor.dqc.server.DqcServerHost;
import com.garnolor.epp.internal.importer.JsonBridge;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shipped server configuration (config/server.xml of the project) in the DQC server
 * stand-in, as the README's start command does, and asks it over HTTP.
 */
public class DqitServerComponentTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so each test gets its
	 * own copied config.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@SuppressWarnings("unchecked")
	@Test
	public void servesMetadataAndStopsItsWorker() throws Exception {
		DqcServerHost host = ShippedConfigServer.start(tmp, "server.xml");
		try {
			String base = "http://localhost:" + host.getPort() + "/";
			Map<String, Object> app;
			try (InputStream in = new URL(base + "remote/?format=json").openStream()) {
				// This takes the first entry of "applications". A response of any other shape
				// fails here with a cast or index exception rather than an assertion.
				app = ((List<Map<String, Object>>) ((Map<String, Object>) JsonBridge.parse(in)).get("applications")).get(0);
			}
			assertEquals("com.garnolor.dqit", app.get("id"));
			assertEquals("1.0.0", app.get("version"));
			// Services are keyed by id, so their order in the JSON does not matter. A duplicate id
			// keeps its last location.
			Map<String, Object> services = new HashMap<>();
			for (Map<String, Object> s : (List<Map<String, Object>>) app.get("services")) {
				services.put((String) s.get("id"), s.get("location"));
			}
			assertEquals("/remote/importer/", services.get("importer"));
			assertEquals("/remote/exporter/", services.get("exporter"));

			// No job was created, so job 1 is unknown. The raw body is compared as text, so field
			// order and spacing must match exactly.
			try (InputStream in = new URL(base + "remote/importer/status?jobId=1").openStream()) {
				assertEquals("{\"error\":\"Job 1 not found\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			host.stop();
		}
		// This runs after stop() and matches the thread name exactly.
		assertFalse("the task executor still runs",
				Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TaskExecutor-worker")));
	}

	/** The local importer echoes its parameters escaped for a script string: quotes and backslashes. */
	@SuppressWarnings("unchecked")
	@Test
	public void localImporterEchoesParametersEscaped() throws Exception {
		DqcServerHost host = ShippedConfigServer.start(tmp, "server.xml");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + host.getPort()
					+ "/remote/importer/local?file=x.csv&issueType=" + URLEncoder.encode("O'Neil\\general", "UTF-8")).openConnection();
			conn.setRequestMethod("POST");
			try (InputStream in = conn.getInputStream()) {
				// getInputStream throws on an error status, so the server must answer with a
				// success status. The expected text is O\'Neil\\general: the quote gains one
				// backslash and the backslash is doubled.
				assertEquals("Issue type 'O\\'Neil\\\\general' not found.", ((Map<String, Object>) JsonBridge.parse(in)).get("error"));
			}
		} finally {
			host.stop();
		}
	}
}
