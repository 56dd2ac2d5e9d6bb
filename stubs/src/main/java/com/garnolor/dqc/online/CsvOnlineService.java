// Stand-in for the online CSV service (cleansing, validation and receipt of issues over HTTP) that CsvProposalEngine, CsvCleansingValidator and CsvCallPostAction post to.
package com.garnolor.dqc.online;

import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * HTTP service on a port of this machine taking CSV in UTF-8 (';' separated, '"' quoting): a header
 * line of column names, then lines of values. POST to
 * <ul>
 * <li>{@code /propose?columns=a,b}: one proposal, the header of the named columns, then the values
 * of the first line in their order, cleansed (trimmed, spaces collapsed, words capitalised);</li>
 * <li>{@code /validate}: the header {@code codes}, then one quoted line of the codes, separated by
 * spaces: {@code <COLUMN>_MISSING} for each blank value of the first line;</li>
 * <li>any other path: each line is logged as name=value pairs, the answer tells how many.</li>
 * </ul>
 * GET on any path answers with the usage, so that callers can check that the service runs.
 * <p>
 * Usage: {@code CsvOnlineService port}
 */
public class CsvOnlineService {

	private final HttpServer server;
	private final Consumer<String> log;

	/** Starts the service on the port (0: any free port), logging to log. */
	public CsvOnlineService(int port, Consumer<String> log) throws IOException {
		this.log = log;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		CsvOnlineService service = new CsvOnlineService(Integer.parseInt(args[0]), System.out::println);
		System.out.println("CSV service on http://localhost:" + service.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String answer;
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod())) {
				answer = "CSV service: POST CSV to /propose?columns=a,b, /validate or another path\r\n";
			} else if ("/propose".equals(path)) {
				answer = propose(read(ex.getRequestBody()), ex.getRequestURI().getRawQuery());
			} else if ("/validate".equals(path)) {
				answer = validate(read(ex.getRequestBody()));
			} else {
				answer = take(path, read(ex.getRequestBody()));
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = e.getMessage() + "\r\n";
		}
		byte[] data = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-type", "text/csv; charset=UTF-8");
		ex.sendResponseHeaders(status, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	/** The header and the data lines; at least one data line is required. */
	private static List<String[]> read(InputStream in) throws IOException {
		CSVLineProvider csv = new CSVLineProvider(1 << 16, "\n", ";", "\"", "\"");
		csv.open(in, "UTF-8", false);
		List<String[]> lines = new ArrayList<>();
		for (ParsedLine pl = csv.readLine(); pl != null; pl = csv.readLine()) {
			lines.add(pl.getData());
		}
		if (lines.size() < 2) {
			throw new IllegalArgumentException("A header line and a line of values are required");
		}
		return lines;
	}

	private String propose(List<String[]> lines, String query) {
		if (query == null || !query.startsWith("columns=")) {
			throw new IllegalArgumentException("The parameter columns is required");
		}
		String[] columns = URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8).split(",");
		String[] values = lines.get(1);
		StringBuilder sb = new StringBuilder(String.join(";", columns)).append("\r\n");
		for (int i = 0; i < columns.length; i++) {
			String v = i < values.length ? cleanse(values[i]) : "";
			sb.append(i > 0 ? ";" : "").append('"').append(v.replace("\"", "\"\"")).append('"');
		}
		log.accept("propose: " + String.join(";", values) + " -> " + sb.substring(sb.indexOf("\r\n") + 2));
		return sb.append("\r\n").toString();
	}

	private static String cleanse(String value) {
		StringBuilder sb = new StringBuilder();
		for (String word : value.trim().split("\\s+")) {
			if (!word.isEmpty()) {
				sb.append(sb.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.ROOT))
						.append(word.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return sb.toString();
	}

	private String validate(List<String[]> lines) {
		String[] names = lines.get(0);
		String[] values = lines.get(1);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			if (i >= values.length || values[i].trim().isEmpty()) {
				codes.add(names[i].trim().toUpperCase(Locale.ROOT) + "_MISSING");
			}
		}
		log.accept("validate: " + String.join(";", values) + " -> " + codes);
		return "codes\r\n\"" + String.join(" ", codes) + "\"\r\n";
	}

	private String take(String path, List<String[]> lines) {
		String[] names = lines.get(0);
		for (String[] values : lines.subList(1, lines.size())) {
			StringBuilder sb = new StringBuilder(path).append(':');
			for (int i = 0; i < names.length; i++) {
				sb.append(' ').append(names[i]).append('=').append(i < values.length ? values[i] : "");
			}
			log.accept(sb.toString());
		}
		return (lines.size() - 1) + " line(s) taken\r\n";
	}
}
