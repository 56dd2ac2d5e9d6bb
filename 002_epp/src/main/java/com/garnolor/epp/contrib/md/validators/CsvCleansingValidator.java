/*
 * Checks an issue's cleansed values by posting them as a two-line CSV to an HTTP service and
 * returning the codes the service lists on the second line of its reply. Call setUrl, then init,
 * which binds the cleansing issue type whose cleansed attributes set the request columns. validate
 * builds the request, turning datetime values into SOAP date strings through formatSoap. It then
 * posts the request, reads the whole reply with readOutput and splits its second line into
 * space-separated tokens. safeStreamClose and safeDisconnect release resources without letting
 * cleanup errors escape; selfTest reuses them for a connectivity check.
 */
package com.garnolor.epp.contrib.md.validators;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.UrlUtil;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.epp.core.data.IAttributeNode;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.components.IValidator;
import com.garnolor.epp.core.md.issues.CleansingIssueType;
import com.garnolor.epp.core.util.EppUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CsvCleansingValidator implements IValidator {
  /**
   * Address of the validation service; init fails if it is still null.
   */
  private String url;
  private CleansingIssueType issueType;
  @Override
  public void init(IIssueType type) {
    if (!(type instanceof CleansingIssueType)) {
      throw new IllegalStateException(getClass().getName()+" only works with cleansing issues!");
    }
    issueType = (CleansingIssueType) type;
    AssertUtil.assertNotNull(url, "Missing url parameter for "+TypeUtils.getSimpleClassName(getClass()));
  }

  @Override
  public String[] validate(IIssue issue) throws Exception {
    // The cleansed attributes, not the source ones, name the request columns, so the service sees
    // the cleansed state of the issue.
    AttributeMd[] attrs = issueType.getCleansedAttributes();
    StringBuilder sb = new StringBuilder();
    for (AttributeMd att : attrs) {
      sb.append(att.getName()).append(';');
    }
    if (attrs.length > 0) {
      sb.setLength(sb.length() - 1);
    }
    sb.append("\r\n");
    for (AttributeMd att : attrs) {
      IAttributeNode n = issue.getAttribute(att.getName());
      String value;
      // An attribute the issue lacks is sent the same way as an empty value.
      if (n == null) {
        value="";
      } else {
        value = n.getValue();
      }
      // When nullify yields null the cell is sent empty; only non-null values are date-formatted
      // and quote-escaped.
      value = StringUtil.nullify(value);
      if (value == null) {
        value = "";
      } else {
        // Formatting runs before quote doubling, so any quote it produces is escaped too.
        value = formatSoap(value, att);
        value = value.replace("\"", "\"\"");
      }
      sb.append('"').append(value).append('"').append(';');
    }
    if (attrs.length > 0) {
      sb.setLength(sb.length() - 1);
    }

    HttpURLConnection conn = (HttpURLConnection) UrlUtil.normalize(url).openConnection();
    conn.setRequestMethod("POST");
    conn.addRequestProperty("Content-type", "text/csv");
    conn.setDoOutput(true);

    OutputStream os = null;
    InputStream is = null;
    String ret;
    try {
      os = conn.getOutputStream();
      os.write(StringUtil.getUtf8Bytes(sb.toString()));
      os.flush();
      // Closing the output stream ends the request body before the reply is requested.
      os.close();

      is = conn.getInputStream();
      ret = readOutput(is);
      is.close();
    } finally {
      // The streams and the connection are released whether or not the exchange succeeded.
      safeStreamClose(os);
      // Runs on success and failure alike; a cleanup error cannot replace the exception from the
      // exchange.
      safeStreamClose(is);
      safeDisconnect(conn);
    }

    // Only the second line is used: a reply codes\n"E1 E2" yields E1 and E2; trim also drops a
    // trailing carriage return when the reply ends lines with CRLF.
    String[] lines = StringUtil.split(ret, '\n');
    // An empty or header-only reply is rejected, while a second line with no codes returns an
    // empty array.
    if (lines.length<2) {
      throw new IllegalStateException("Server returned invalid response: '"+ret+"'");
    }
    List<String> tokens = new ArrayList<String>();
    String codes = lines[1].replace("\"", "");
    for (String tok : StringUtil.split(codes, ' ')) {
      tok = tok.trim();
      // Repeated spaces produce empty tokens, which are skipped.
      if (tok.length()>0) {
        tokens.add(tok);
      }
    }
    return tokens.toArray(new String[tokens.size()]);
  }

  private String formatSoap(String value, AttributeMd att) {
    // Only DATETIME values change: EppUtil parses the value and DateUtil.formatSoapDate renders
    // it; other types pass through.
    if (att.getType().equals(AttributeMd.AttributeType.DATETIME)) {
      return DateUtil.formatSoapDate(EppUtil.parseDatetime(value)).toString();
    }
    return value;
  }

  private String readOutput(InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Reads in 4096-byte chunks.
    byte[] buf = new byte[1<<12];
    int len;
    // The bytes are collected first and decoded as UTF-8 once, so a multi-byte character split
    // across chunks stays intact.
    while ((len = is.read(buf))>0) {
      baos.write(buf, 0, len);
    }
    return StringUtil.fromUtf8Data(baos.toByteArray());
  }

  /**
   * @return url of validation service
   */
  public String getUrl() {
    return url;
  }

  /**
   * @param url url of validation service
   */
  public void setUrl(String url) {
    this.url = url;
  }

  private void safeDisconnect(HttpURLConnection connection) {
    if (connection==null) {
      return;
    }
    // Any Throwable is ignored here, so this is safe to call from a finally block.
    try { connection.disconnect(); } catch (Throwable ignored) {}
  }

  private void safeStreamClose(Closeable stream) {
    if (stream == null) {
      return;
    }
    // Only IOException is swallowed; other exceptions from close still propagate.
    try { stream.close(); } catch (IOException ignored) {}
  }

  /**
   * checks properties of the component
   * @return messages (suggestions) regarding proper configuration of the component - empty collection of no checks defined for the component
   */
  @Override
  public List<String> selfTest() {
    // An empty list means the service answered; connection or read failures become a message
    // instead of an exception.
    List<String> out = new ArrayList<String>();
    HttpURLConnection conn = null;
    InputStream is = null;
    try {
      conn = (HttpURLConnection) UrlUtil.normalize(url).openConnection();
      conn.setDoOutput(false);
      is = conn.getInputStream();
    } catch (IOException ex) {
      out.add("Unable to connect to proposal service '"+url+"'. Please start the service.");
    } finally {
      // Releases whatever was opened, including when getInputStream throws.
      safeStreamClose(is);
      safeDisconnect(conn);
    }
    return out;
  }
}
