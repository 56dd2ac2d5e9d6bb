/*
 * Serialises the context issue, the transition and the acting user to XML and sends it over a new
 * TCP connection to hostName and port. execute first writes the whole document into memory with an
 * IndentingXmlWriter, because the byte count must be sent ahead of the content as a 4-byte
 * big-endian integer. buildIssueEventXml, buildIssueXml, dumpData and dumpAttribute each write
 * their nested elements in turn. The raw attribute tree is included only when sendIssueData is
 * set. init checks that hostName and a positive port are configured.
 */
package com.garnolor.epp.contrib.wf.postactions;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.epp.core.data.CustomAttribute;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.workflow.IWfPostAction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Workflow post-action which sends plain TCP message in following format:
 * - message length: integer, expressed in big endian
 * - content: xml.
 *
 * Message is in following format:
<pre>
&lt;?xml version="1.0" encoding="UTF-8"?&gt;
&lt;issueEvent timestamp="2015-01-01T10:00"&gt;
    &lt;issue&gt;
        &lt;id&gt;5&lt;/id&gt;
        &lt;instanceId&gt;5&lt;/instanceId&gt;
        &lt;system&gt;SVC&lt;/system&gt;
        &lt;entity&gt;servicecenter-servicecenterprofit&lt;/entity&gt;
        &lt;label&gt;Issue 4&lt;/label&gt;
        &lt;description&gt;Observed value 'issue4' for label 'Z-column' is not a valid member&lt;/description&gt;
        &lt;assignee&gt;admin&lt;/assignee&gt;
        &lt;author&gt;admin&lt;/author&gt;
        &lt;creationDate&gt;2013-01-01T10:02&lt;/creationDate&gt;
        &lt;customAttributes/&gt;
    &lt;/issue&gt;
    &lt;transition id="begin" label="Begin"/&gt;
    &lt;user&gt;admin&lt;/user&gt;
    &lt;comment&gt;user comment&lt;/comment&gt;
&lt;/issueEvent&gt;
</pre>
 */
public class NotifyIsmPostAction implements IWfPostAction {

	private String hostName;
	/**
	 * -1 marks the port as unset, and init rejects it along with zero, so a port must be
	 * configured explicitly.
	 */
	private int port = -1;
	
	private boolean sendIssueData = false;
	/**
	 * Comma-separated top-level attribute names to include when sendIssueData is on; null means
	 * every attribute is sent.
	 */
	private String issueDataFilter = null;

	@Override
	public void execute(IIdentity userIdentity, Map<String, Object> params) {
		IIssue issue = (IIssue) params.get("issue");
		if (issue == null) {
			throw new IllegalStateException("Issue is not present!");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serialisation errors are rethrown wrapped in a runtime exception, unlike the send errors
		// below, which are only printed.
		try {
			XmlWriter w = new IndentingXmlWriter(baos, "UTF-8", "    ");
			w.startTag("issueEvent", Collections.singletonMap("timestamp", DateUtil.formatUsDate(new Date())));
			buildIssueEventXml(issue, params, w, userIdentity);
			w.endTag("issueEvent");
			w.close();
		} catch (Exception e) {
			throw new WrappingRuntimeException("Failed to serialize XML: " + e, e);
		}
		byte[] buff = baos.toByteArray();
		try (Socket sock = new Socket()) {
			sock.connect(new InetSocketAddress(hostName, port));
			DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
			// DataOutputStream.writeInt writes the length high byte first, e.g. a 300-byte
			// document is preceded by the bytes 00 00 01 2C.
			dos.writeInt(buff.length);
			dos.write(buff);
			dos.flush();
		} catch (Exception e) {
			System.err.println("Failed to send message");
			e.printStackTrace();
		}
	}

	private void buildIssueEventXml(IIssue issue, Map<String, Object> params, XmlWriter w, IIdentity userIdentity) throws IOException {
		buildIssueXml(issue, w);
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("id", (String) params.get("transitionId"));
		attrs.put("label", (String) params.get("transitionLabel"));
		w.emptyTag("transition", attrs);
		w.startTag("user", null);
		w.text(userIdentity.getName());
		w.endTag("user");
		String comment = (String) params.get("comment");
		// A null or empty comment leaves out the comment element entirely instead of writing an
		// empty one.
		if (comment != null && comment.length() > 0) {
			w.startTag("comment", null);
			w.text(comment);
			w.endTag("comment");
		}
	}

	private void buildIssueXml(IIssue issue, XmlWriter w) throws IOException {
		w.startTag("issue", null);

		this.dumpAttr(w, "id", Long.toString(issue.getId()));
		this.dumpAttr(w, "instanceId", issue.getInstanceId());
		this.dumpAttr(w, "system", issue.getSystem());
		this.dumpAttr(w, "entity", issue.getEntity());
		this.dumpAttr(w, "label", issue.getLabel());
		this.dumpAttr(w, "description", issue.getProblem());

		this.dumpAttr(w, "assignee", getUser(issue.getAssignee()));
		this.dumpAttr(w, "author", getUser(issue.getAuthor()));
		
		this.dumpAttr(w, "creationDate", DateUtil.formatUsDate(issue.getCreationTimestamp()));
		

		w.startTag("customAttributes", null);
		for (CustomAttribute ca : issue.getCustomAttributes()) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("name", ca.getName());
			// A custom attribute with a null value gets an attribute element that carries only its
			// name.
			if (ca.getValue() != null) {
				m.put("value", ca.getValue());
			}
			w.emptyTag("attribute", m);
		}
		w.endTag("customAttributes");
		
		if (this.sendIssueData) {
			w.startTag("data", null);
			dumpData(w, issue);
			w.endTag("data");
		}

		w.endTag("issue");
	}
	
	
	/**
	 * The filter is rebuilt from issueDataFilter on each call, e.g. 'status, owner' becomes the
	 * set {status, owner}. It applies only to the top-level keys of getAttributeMap; every nested
	 * attribute of an included entry is written.
	 */
	private void dumpData(XmlWriter w, IIssue issue) throws IOException {
		Set<String> filter = null;
		if (this.issueDataFilter != null) {
			filter = new HashSet<String>();
			for (String item : StringUtil.split(this.issueDataFilter, ',')) {
				filter.add(item.trim());
			}
		}
		for (Map.Entry<String, IAttributeNode> ent : issue.getAttributeMap().entrySet()) {
			if (filter != null && !filter.contains(ent.getKey())) {
				continue;
			}
			this.dumpAttribute(w, ent.getValue(), ent.getKey());
		}
	}

	/**
	 * Writes one attribute node recursively. A node with no list items and no child map becomes an
	 * empty attribute element with a name and an optional value. Any other node becomes an element
	 * wrapping a list element for its items and an attributes element for its named children.
	 * Values are trimmed, and whitespace-only values are left out. List items are passed a null
	 * name because list entries have no key.
	 */
	private void dumpAttribute(XmlWriter w, IAttributeNode attr, String name) throws IOException {
		Map<String, IAttributeNode> map = attr.getAttributes();
		List<IAttributeNode> list = attr.getList();
		String value = StringUtil.trimToNull(attr.getValue());
		if (list.size() == 0 && map.size() == 0) {
			// single value
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("name", name);
			if (value != null) {
				attrs.put("value", value);
			}
			w.emptyTag("attribute", attrs);
		} else {
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("name", name);
			if (value != null) {
				attrs.put("value", value);
			}
			w.startTag("attribute", attrs);
			if (list.size() > 0) {
				w.startTag("list", null);
				for (IAttributeNode node : list) {
					this.dumpAttribute(w, node, null);
				}
				w.endTag("list");
			}
			if (map.size() > 0) {
				w.startTag("attributes", null);
				for (Map.Entry<String, IAttributeNode> ent : map.entrySet()) {
					this.dumpAttribute(w, ent.getValue(), ent.getKey());
				}
				w.endTag("attributes");
			}
			w.endTag("attribute");
		}
		
	}

	private String getUser(DqitUser user) {
		if (user != null && !user.isDeleted()) {
			return user.getFullName();
		}
		return null;
	}

	private void dumpAttr(XmlWriter w, String name, String value) throws IOException {
		w.startTag(name, null);
		w.text(value);
		w.endTag(name);
	}
	
	@Override
	public void init() {
		AssertUtil.assertNotNull(hostName, "Argument hostName is missing on " + this.getClass().getName());
		AssertUtil.assertTrue(port > 0, "Argument port is missing on " + this.getClass().getName());
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSendIssueData() {
		return sendIssueData;
	}

	public void setSendIssueData(boolean sendIssueData) {
		this.sendIssueData = sendIssueData;
	}
	
	public String getIssueDataFilter() {
		return issueDataFilter;
	}

	public void setIssueDataFilter(String issueDataFilter) {
		// Trimmed to null, so a blank filter turns filtering off and all attributes are sent.
		this.issueDataFilter = StringUtil.trimToNull(issueDataFilter);
	}
}
