/*
 * Sends one record's source attribute values to an HTTP service as a two-line semicolon-separated
 * CSV, a header of names and one quoted data row, and turns the CSV reply into proposal maps keyed
 * by the cleansed attribute names. Call setUrl first, then init, which binds the cleansing issue
 * type and caches the cleansed attributes used to check the reply. propose builds the request,
 * posts it as UTF-8 and passes the reply stream to processResponse. processResponse checks the
 * reply header, then maps each later row through processLine. selfTest only checks that the URL
 * can be opened and read.
 */
package com.garnolor.epp.contrib.md.proposals;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.UrlUtil;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;
import com.garnolor.epp.core.md.AttributeMd;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.md.components.IProposalEngine;
import com.garnolor.epp.core.md.issues.CleansingIssueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine to generate proposals for cleansing issues
 */
public class CsvProposalEngine implements IProposalEngine {

  /**
   * Address of the proposal service; init fails if it is still null.
   */
  private String url;
  private CleansingIssueType issueType;
  /**
   * Cached by init; its order fixes the required leading columns of the reply header and the keys
   * of every proposal map.
   */
  private AttributeMd[] responseAttributes;

  @Override
  public void init(IIssueType type) {
    // Only a cleansing issue type supplies both the source and the cleansed attribute lists this
    // engine needs.
    if (!(type instanceof CleansingIssueType)) {
      throw new IllegalStateException(getClass().getName()+" only works with cleansing issues!");
    }
    issueType = (CleansingIssueType) type;
    AssertUtil.assertNotNull(url, "Missing url parameter for "+TypeUtils.getSimpleClassName(getClass()));
    responseAttributes = issueType.getCleansedAttributes();
  }

  @Override
  public Collection<Map<String,String>> propose(Map<String, String> input) throws Exception {
    // Source attributes give both the header names and the column order of the request row.
    AttributeMd[] attrs = issueType.getSourceAttributes();
    StringBuilder sb = new StringBuilder();
    for (AttributeMd att : attrs) {
      sb.append(att.getName()).append(';');
    }
    // Removes the trailing separator; the guard keeps an empty attribute list from setting a
    // negative length.
    if (attrs.length > 0) {
      sb.setLength(sb.length()-1);
    }
    sb.append("\r\n");
    for (AttributeMd att : attrs) {
      String value = input.get(att.getName());
      // A missing input becomes an empty quoted cell, and embedded quotes are doubled, so a"b is
      // sent as "a""b".
      if (value == null) {
        value = "";
      } else {
        value = value.replace("\"", "\"\"");
      }
      // Example: attributes name and city with inputs Ann and null give the row "Ann";"".
      sb.append('"').append(value).append('"').append(';');
    }
    if (attrs.length > 0) {
      sb.setLength(sb.length()-1);
    }

    HttpURLConnection conn = (HttpURLConnection) UrlUtil.normalize(url).openConnection();
    conn.setRequestMethod("POST");
    conn.addRequestProperty("Content-type", "text/csv");
    // Output must be enabled before getOutputStream can send the request body.
    conn.setDoOutput(true);

    OutputStream os = conn.getOutputStream();
    os.write(StringUtil.getUtf8Bytes(sb.toString()));
    os.flush();
    os.close();

    // Getting the input stream completes the exchange and waits for the reply; finally closes it
    // even when parsing throws.
    InputStream is = conn.getInputStream();
    try {
      return processResponse(is);
    } finally {
      is.close();
    }
  }

  private Collection<Map<String,String>> processResponse(InputStream is) throws IOException {
    CSVLineProvider prov = new CSVLineProvider(1<<16, "\n", ";", "\"", "\"");
    prov.open(is, "UTF-8", false);

    ParsedLine pl = prov.readLine();
    if (pl == null) {
      throw new IllegalStateException("Proposal service did not return a header line.");
    }
    String[] columns = pl.getData();
    // Extra columns after the expected ones are allowed; the leading ones must match the cleansed
    // names in order, ignoring surrounding whitespace.
    if (columns.length < responseAttributes.length) {
      throw new IllegalStateException("The response from the server does not match the configuration.");
    }
    for (int i=0; i<responseAttributes.length; i++) {
      if (!responseAttributes[i].getName().equals(columns[i].trim())) {
        throw new IllegalStateException("Invalid response from server, column #"+(i+1)+" should be '"+ responseAttributes[i].getName()+"', not '"+columns[i]+"'.");
      }
    }

    List<Map<String,String>> output = new ArrayList<Map<String, String>>();
    // Each row after the header becomes one proposal, so a header-only reply gives an empty
    // collection.
    while ((pl = prov.readLine()) != null) {
      String[] data = pl.getData();
      output.add(processLine(data, responseAttributes));
    }
    return output;
  }

  private Map<String,String> processLine(String[] cells, AttributeMd[] attributes) {
    Map<String,String> ret = new HashMap<String, String>();
    // Short rows leave later keys out and extra cells are ignored: three attributes with cells [x,
    // y] give a map with only the first two names.
    int max = Math.min(cells.length, attributes.length);
    for (int i=0; i<max; i++) {
      ret.put(attributes[i].getName(), cells[i].trim());
    }
    return ret;
  }

  /**
   * @return url of proposal service
   */
  public String getUrl() {
    return url;
  }

  /**
   * @param url url of proposal service
   */
  public void setUrl(String url) {
    this.url = url;
  }

 /**
   * checks properties of the component
   * @return messages (suggestions) regarding proper configuration of the component - empty collection of no checks defined for the component
   */
  @Override
  public List<String> selfTest() {
    // An empty list means the service answered; an IOException while opening or reading adds one
    // message instead of propagating.
    List<String> out = new ArrayList<String>();
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) UrlUtil.normalize(url).openConnection();
      // With no output the connection uses the default GET method, so nothing is posted.
      conn.setDoOutput(false);
      InputStream is = conn.getInputStream();
      if (is != null) {
        try {
          // A failure while closing is ignored so it cannot turn a reachable service into a failed
          // check.
          is.close();
        } catch (IOException ex) {
          //nothing
        }
      }
    } catch (IOException ex) {
      out.add("Unable to connect to proposal service '"+url+"'. Please start the service.");
    }
    return out;
  }
}
