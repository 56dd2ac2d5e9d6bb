/*
 * Runs one export per POST and streams it back. The request path must end in /remote, and the
 * issue type and filters come from the query. The CSV is written to a temporary file before any
 * byte of the reply; only after the export has succeeded are the headers set and the CSV and the
 * JSON result copied into a multipart reply. Any failure becomes a JSON error reply instead. The
 * temporary file is released in every case, and each export uses its own instance context,
 * disposed when it ends.
 */
package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.multipart.MultipartPart;
import com.garnolor.dqc.io.multipart.MultipartWriter;
import com.garnolor.epp.context.EppApplicationContext;
import com.garnolor.epp.context.EppInstanceContext;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.exporter.core.ExportCheckException;
import com.garnolor.epp.exporter.core.ExportProcess;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The exporter of one application context, at {base}remote/exporter/remote. The query names the
 * issue type and the optional filters: issueType=..[&status=..][&system=..][&entity=..][&assignee=..].
 * The reply is multipart/mixed: the part "data" holds the CSV, then the part "result" the JSON
 * {"status":"success","exportCount":n}. When the export can't run, the reply is the JSON
 * {"status":"error","error":message} alone.
 */
public class ExporterStreamEndPoint {

	private final EppApplicationContext context;

	public ExporterStreamEndPoint(EppApplicationContext context) {
		this.context = context;
	}

	public void doPost(IEppCoreRequest req, IEppCoreResponse resp) throws Exception {
		// Set before anything is written, since headers can't change once the body has started.
		resp.disableCache();
		// Must come before the first getParameter, so that parameters from a form body are decoded
		// as UTF-8.
		req.setCharacterEncoding("UTF-8");
		JsonObject result = new JsonObject();
		// The CSV goes to a temporary file first: the writer closes its stream, and a failure must
		// still be able to become the JSON reply.
		ITemporaryFile tempFile = DefaultTemporaryFileProvider.getInstance().createTemporaryFile();
		try {
			long count;
			try {
				// Compared by identity, which holds for enum constants; any path but .../remote,
				// none included, is refused with a message naming the right URL.
				if (req.getPathInfo() != IEppCoreRequest.PathInfoType.REMOTE) {
					throw new ExportCheckException("Unknown request path, the export is at " + req.getServletPath() + "/remote");
				}
				count = export(req, tempFile.getFile());
			} catch (Throwable e) {
				String text;
				// An ExportCheckException carries a message meant for the client, such as an
				// unknown issue type, and is not logged; anything else puts the full stack trace
				// both in the log and in the reply.
				if (e instanceof ExportCheckException) {
					text = e.getMessage();
				} else {
					text = ExceptionUtil.collectStackTrace(e);
					context.getLogger().warn("Export failed\n" + text);
				}
				result.addProperty("status", "error");
				result.addProperty("error", text);
				// The return skips the multipart reply, and the finally block still releases the
				// file.
				JsonBridge.writeJsonResponse(AbstractImporterStreamEndPoint.createResponseJsonAdapter(resp), result);
				return;
			}
			result.addProperty("status", "success");
			result.addProperty("exportCount", count);
			writeMultipart(resp, tempFile.getFile(), result);
		} finally {
			// Runs on success, after the error reply and when writing the reply throws.
			tempFile.release();
		}
	}

	private long export(IEppCoreRequest req, File csvFile) throws Exception {
		EppInstanceContext instance = context.createInstanceContext();
		try {
			IDataProvider dataProvider = instance.getDataProvider();
			String issueType = req.getParameter("issueType");
			// Any name the metadata doesn't know becomes a client message, e.g. issueType=foo
			// gives "Issue type 'foo' not found.".
			IIssueType type = dataProvider.getMetadataProvider().getIssueMetadata(issueType);
			if (type == null) {
				throw new ExportCheckException("Issue type '" + issueType + "' not found.");
			}
			ExportProcess process = new ExportProcess(context.getAuthManager(), dataProvider);
			String status = req.getParameter("status");
			// The status filter is a number: status=2 gives 2L, while a non-numeric value throws
			// NumberFormatException, which doPost reports with its stack trace. Absent parameters
			// leave their filter null.
			process.setStatusFilter(status == null ? null : Long.valueOf(status));
			process.setSystemFilter(req.getParameter("system"));
			process.setEntityFilter(req.getParameter("entity"));
			process.setAssigneeFilter(req.getParameter("assignee"));
			return process.run(type, new FileOutputStream(csvFile)).getExportedIssues();
		} finally {
			instance.dispose();
		}
	}

	private void writeMultipart(IEppCoreResponse resp, File csvFile, JsonObject result) throws IOException {
		// A fresh boundary per reply; the same value goes into the Content-Type header and to the
		// writer, and the client splits the parts by it.
		String boundary = MultipartWriter.createBoundary();
		resp.setContentType("multipart/mixed; boundary=" + boundary);
		OutputStream os = resp.getOutputStream();
		try {
			MultipartWriter writer = new MultipartWriter(os, boundary);
			MultipartPart part = writer.nextMultipartPart();
			part.setHeader("Content-Id", "data");
			part.setHeader("Content-Type", "text/csv; charset=utf-8");
			// Copies the finished CSV from the temporary file; the input stream is closed even
			// when the copy fails.
			InputStream is = new FileInputStream(csvFile);
			try {
				FsUtil.copy(is, part.getOutputStream());
			} finally {
				is.close();
			}
			// The client stops reading at "result", so it comes last.
			part = writer.nextMultipartPart();
			part.setHeader("Content-Id", "result");
			part.setHeader("Content-Type", "application/json");
			// Written as UTF-8 bytes straight into the part, whose type carries no charset
			// parameter.
			part.getOutputStream().write(StringUtil.getUtf8Bytes(result.toString()));
			// Closing the writer ends the multipart body after the last part; safeClose in the
			// finally block then closes the response stream, also when a part failed.
			writer.close();
		} finally {
			resp.safeClose();
		}
	}
}
