/*
 * Posts a CSV snapshot of the context issue and of the current workflow action to an HTTP
 * endpoint. init resolves the target either from a named URL resource in the service registry or
 * from url, username and password. It then checks that the URL parses and that the timeout is not
 * negative, and stores the target in urlResource, which execute relies on. execute builds the text
 * with buildIssueCsv and appendValue, sends it as a UTF-8 text/csv POST, and logs non-2xx statuses
 * and exceptions as warnings instead of failing the transition.
 */
package com.garnolor.epp.contrib.wf.postactions;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.epp.context.EppContextHelper;
import com.garnolor.epp.core.data.CustomAttribute;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.workflow.IWfPostAction;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

public class CsvCallPostAction implements IWfPostAction {

	private static final int DEFAULT_TIMEOUT_MS = 5000;

	private final SemanticLogger logger = SemanticLoggerFactory.getLogger(CsvCallPostAction.class);

	private String urlResourceName;
	private String url;
	private String username;
	private String password;
	/**
	 * Passed unchanged to CommonHttpClient.setTimeout; init rejects negative values.
	 */
	private int timeout = DEFAULT_TIMEOUT_MS;
	private IUrlResource urlResource;

	@Override
	public void execute(IIdentity userIdentity, Map<String, Object> params) {
		IIssue issue = (IIssue) params.get("issue");
		if (issue == null) {
			throw new IllegalStateException("Issue is not present!");
		}

		// Everything after the issue check sits inside this try, so failures while building,
		// connecting or reading the response are logged at warn level and execute returns
		// normally.
		try {
			String csvData = buildIssueCsv(issue, params, userIdentity);

			CommonHttpClient client = new CommonHttpClient();
			// Client authentication is configured from the resource only when it carries an auth
			// config; otherwise the request goes out without it.
			if (urlResource.getAuthConfig() != null) {
				client.configureFromResource(urlResource);
			}
			client.setTimeout(timeout);

			HttpClientRequest request = new HttpClientRequest("POST", urlResource.getUrl());
			request.setHeader("Content-type", "text/csv");
			request.setPayload(csvData.getBytes("UTF-8"));

			HttpClientResponse response = client.makeRequest(request);
			int statusCode = response.getResponseCode();
			// Any status outside 200 to 299, for example 404 or 500, is only logged; the post
			// action neither retries nor throws.
			if (statusCode < 200 || statusCode >= 300) {
				logger.messageId("Call to remote server returned failure response")
				.param("HTTP status code", statusCode)
				.warn();
			}
		} catch (Exception e) {
			logger.messageId("Call to remote server failed")
			.throwable(e)
			.warn();
		}
	}

	/**
	 * Produces two lines: a header of unquoted column names separated by ';' and ending in CRLF,
	 * then one row of quoted values with no line ending. Each custom attribute adds a
	 * custom_<name> column. For example, an attribute prio gives the header column custom_prio and
	 * its value at the same position in the row, because both loops walk getCustomAttributes in
	 * turn.
	 */
	private String buildIssueCsv(IIssue issue, Map<String, Object> params, IIdentity userIdentity) {
		StringBuilder sb = new StringBuilder();
		// Header

		sb.append("issue_id").append(';');
		sb.append("issue_instance_id").append(';');
		sb.append("issue_system").append(';');
		sb.append("issue_entity").append(';');
		sb.append("issue_label").append(';');
		sb.append("issue_description").append(';');
		sb.append("issue_assignee").append(';');
		sb.append("issue_author").append(';');
		sb.append("issue_creation_date").append(';');

		sb.append("user").append(';');
		sb.append("comment").append(';');
		sb.append("transition_id").append(';');
		sb.append("transition_label").append(';');

		for (CustomAttribute ca : issue.getCustomAttributes()) {
			sb.append("custom_" + ca.getName()).append(';');
		}
		// Drops the ';' after the last header column, e.g. ...;transition_label; becomes
		// ...;transition_label.
		sb.setLength(sb.length() - 1);
		sb.append("\r\n");

		// Issue

		appendValue(sb, Long.toString(issue.getId()));
		appendValue(sb, issue.getInstanceId());
		appendValue(sb, issue.getSystem());
		appendValue(sb, issue.getEntity());
		appendValue(sb, issue.getLabel());
		appendValue(sb, issue.getProblem());
		appendValue(sb, getUser(issue.getAssignee()));
		appendValue(sb, getUser(issue.getAuthor()));
		appendValue(sb, DateUtil.formatUsDate(issue.getCreationTimestamp()));

		// The user, comment and transition columns come from the caller's identity and the params
		// map; an absent key gives an empty quoted cell.
		appendValue(sb, userIdentity.getName());
		appendValue(sb, (String) params.get("comment"));
		appendValue(sb, (String) params.get("transitionId"));
		appendValue(sb, (String) params.get("transitionLabel"));

		for (CustomAttribute ca : issue.getCustomAttributes()) {
			appendValue(sb, ca.getValue());
		}
		// Removes the trailing ';' that appendValue leaves after the final value.
		sb.setLength(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Every value is wrapped in quotes and inner quotes are doubled. For example, say "hi" is
	 * written as "say ""hi""" followed by ';'. A null value is written as an empty cell.
	 */
	private void appendValue(StringBuilder sb, String value) {
		if (value != null) {
			value = value.replace("\"", "\"\"");
		} else {
			value = "";
		}
		sb.append('"').append(value).append('"').append(';');
	}

	/**
	 * Deleted users and absent users both give null, which appendValue writes as an empty cell.
	 */
	private String getUser(DqitUser user) {
		if (user != null && !user.isDeleted()) {
			return user.getFullName();
		}
		return null;
	}

	@Override
	public void init() {
		ServiceRegistry registry = EppContextHelper.getRegistry();
		// Two mutually exclusive setups. A urlResourceName needs a server registry and forbids
		// url, username and password. Otherwise url must be non-blank, and the three values build
		// a UrlResource directly.
		if (this.urlResourceName != null) {
			AssertUtil.assertNotNull(registry, "Not running in server context");
			AssertUtil.assertNull(this.url, MessageFormat.format("If urlResourceName is used in {0}, url must not be used", this.getClass().getSimpleName()));
			AssertUtil.assertNull(this.username, MessageFormat.format("If urlResourceName is used in {0}, username must not be used", this.getClass().getSimpleName()));
			AssertUtil.assertNull(this.password, MessageFormat.format("If urlResourceName is used in {0}, password must not be used", this.getClass().getSimpleName()));
			IContributedSupportRegistry contribSupport = registry.findService(IContributedSupportRegistry.class);
			AssertUtil.assertNotNull(contribSupport, "IContributedSupportRegistry not found");
			IUrlResourceSupport urlSupport = contribSupport.getSupport(IUrlResourceSupport.class);
			AssertUtil.assertNotNull(urlSupport, "IUrlResourceSupport not found");
			this.urlResource = urlSupport.getUrlByName(this.urlResourceName);
			AssertUtil.assertNotNull(this.urlResource, MessageFormat.format("{0}: referenced urlResourceName ''{1}'' not found", this.getClass().getSimpleName(), this.urlResourceName));
		} else {
			AssertUtil.assertNotNull(StringUtil.trimToNull(this.url), this.getClass().getSimpleName() + ": attribute url is missing or empty");
			this.urlResource = new UrlResource(this.url, this.username, this.password);
		}
		// Only checks that the resolved address parses as a java.net.URL; the object is discarded,
		// and malformed input becomes an IllegalArgumentException at init time.
		try {
			new URL(this.urlResource.getUrl());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL", e);
		}
		AssertUtil.assertTrue(this.timeout >= 0, this.getClass().getSimpleName() + ": timeout cannot be negative");
	}

	public String getUrlResourceName() {
		return urlResourceName;
	}

	public void setUrlResourceName(String urlResourceName) {
		this.urlResourceName = urlResourceName;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		// The configured value goes through SymmetricSecureUtils.decryptString before it is
		// stored, so the field and getPassword hold the result of decryption rather than the
		// configured text.
		this.password = SymmetricSecureUtils.decryptString(password);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
