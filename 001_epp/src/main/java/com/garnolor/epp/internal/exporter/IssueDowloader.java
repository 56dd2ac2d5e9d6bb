/*
 * Downloads issues of one type from a remote exporter service into a local CSV file and reports
 * how many were exported. download first loads RemoteAppMetadata from the same resource to locate
 * the exporter service. It then POSTs a query made of the issue type plus any optional filters set
 * beforehand through the setters. The reply is either a bare JSON result, or a multipart body
 * whose "data" part is written to the file and whose "result" part processResult parses into a
 * DownloaderResult. Metadata, HTTP, timeout and server-reported errors are rethrown as
 * DownloaderException.
 */
package com.garnolor.epp.internal.exporter;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientException;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.io.http.RequestTimeoutException;
import com.garnolor.epp.internal.importer.JsonBridge;
import com.garnolor.dqc.io.multipart.MultipartPart;
import com.garnolor.dqc.io.multipart.MultipartReader;
import com.garnolor.epp.internal.MetadataException;
import com.garnolor.epp.internal.RemoteAppMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class IssueDowloader {

	private static final String REMOTE_SUBPATH = "remote";

	private final IUrlResource urlResource;

	/**
	 * Optional query filters; a null value leaves that parameter out of the request URL.
	 */
	private Long status;
	private String entity;
	private String system;
	private String assignee;

	public IssueDowloader(IUrlResource urlResource) {
		this.urlResource = urlResource;
	}

	public DownloaderResult download(String issueType, File csvFile) throws DownloaderException, IOException {
		RemoteAppMetadata md;
		try {
			md = new RemoteAppMetadata(urlResource);
		} catch (MetadataException e) {
			throw new DownloaderException(e.getMessage());
		}
		RemoteAppMetadata.AppInfo ai = md.getAppInfo(RemoteAppMetadata.APPID_DQIT);
		if (ai == null) {
			throw new DownloaderException("No DQIT instance detected at " + urlResource.getUrl());
		}
		String exporterUrl = ai.getServiceUrl("exporter");
		AssertUtil.assertNotNull(exporterUrl, "exporter service not found");

		StringBuilder url = new StringBuilder(exporterUrl + REMOTE_SUBPATH);
		url.append("?issueType=").append(encode(issueType));
		maybeAppend(url, "assignee", assignee);
		maybeAppend(url, "status", status);
		maybeAppend(url, "system", system);
		maybeAppend(url, "entity", entity);

		CommonHttpClient client = new CommonHttpClient();
		try {
			client.configureFromResource(urlResource);

			HttpClientRequest request = client.createPostRequest(url.toString());
			HttpClientResponse response = client.makeRequest(request);

			MimeType mime = response.getContentType();
			// A response without a content type is treated as plain text and so ends in the error
			// branch.
			if (mime == null) {
				mime = new MimeType("text/plain");
			}

			// A bare JSON body carries only the result, so csvFile is not written.
			if (mime.isOfType("application", "json")) {
				return processResult(response.getContentAsStream());
			} else if (mime.isOfType("multipart", null)) {
				MultipartReader mr = new MultipartReader(response.getContentAsStream(), mime);
				MultipartPart mp;
				// Parts are handled in arrival order, so "data" must come before "result" because
				// returning on "result" stops reading. Any other Content-Id aborts the download.
				// Reaching the end without a "result" part is an error even if data was saved.
				while ((mp = mr.nextMultipartPart()) != null) {
					String contentId = mp.getHeader("Content-Id");
					if ("data".equals(contentId)) {
						saveFile(mp, csvFile);
					} else if ("result".equals(contentId)) {
						return processResult(mp.getInputStream());
					} else {
						throw new IllegalStateException("Invalid response part " + contentId);
					}
				}
				throw new IllegalStateException("Invalid response, result entry is missing.");
			} else {
				// Any other content type is read in full and its UTF-8 text is included in the
				// error.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FsUtil.copy(response.getContentAsStream(), baos);
				throw new DownloaderException("Invalid server response (" + mime + ")\n" + StringUtil.fromUtf8Data(baos.toByteArray()));
			}
		} catch (HttpClientException e) {
			throw new DownloaderException(e.getMessage());
		} catch (RequestTimeoutException e) {
			throw new DownloaderException(e.getMessage());
		} finally {
			client.dispose();
		}

	}

	private void saveFile(MultipartPart mp, File csvFile) throws IOException {
		// FileOutputStream truncates an existing file, so any earlier download at that path is
		// overwritten.
		FileOutputStream fos = new FileOutputStream(csvFile);
		try {
			FsUtil.copy(mp.getInputStream(), fos);
		} finally {
			FsUtil.safeClose(fos);
		}
	}

	/**
	 * Expects a JSON object whose "status" is "success" or "error" in any case. An "error" status
	 * uses the server's "error" text as the message. On success, "exportCount" goes through
	 * toString and Long.parseLong, so a value rendered as "42" gives 42. The catch-all turns parse
	 * failures, a missing count or wrong types into an "Unknown server response" error, and lets
	 * the DownloaderExceptions thrown here pass through unchanged.
	 */
	@SuppressWarnings("unchecked")
	private DownloaderResult processResult(InputStream resultStream) throws IOException, DownloaderException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FsUtil.copy(resultStream, baos);
		String result = StringUtil.fromUtf8Data(baos.toByteArray());
		try {
			Object obj = JsonBridge.parse(new StringReader(result));
			if (!(obj instanceof Map)) {
				throw new DownloaderException("Unknown server response:\n" + result);
			}
			Map<String, Object> map = (Map<String, Object>) obj;
			String status = (String) map.get("status");
			if ("error".equalsIgnoreCase(status)) {
				throw new DownloaderException((String) map.get("error"));
			} else if (!"success".equalsIgnoreCase(status)) {
				throw new DownloaderException("Unknown server response:\n" + result);
			}
			DownloaderResult dr = new DownloaderResult();
			dr.setIssueCount(Long.parseLong(map.get("exportCount").toString()));
			return dr;
		} catch (Throwable t) {
			if (t instanceof DownloaderException) {
				throw (DownloaderException) t;
			}
			throw new DownloaderException("Unknown server response:\n" + result);
		}
	}

	/**
	 * Appends "&name=value" with the value URL-encoded from its toString form. It relies on
	 * issueType having already opened the query with "?".
	 */
	private void maybeAppend(StringBuilder urlSb, String name, Object value) {
		if (value == null) {
			return;
		}
		urlSb.append('&');
		urlSb.append(name);
		urlSb.append('=');
		urlSb.append(encode(value.toString()));
	}

	private String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 is unsupported");
		}
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}
}
