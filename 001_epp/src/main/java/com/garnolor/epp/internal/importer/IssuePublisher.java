/*
 * Sends a CSV file of issues to the importer service of a DQIT instance and waits for the import
 * job to finish. The constructor looks up the importer URL once from the remote application
 * metadata. publish then picks a local or a remote request form by host, and both forms pass the
 * server's answer through parseResponse and processResult. processResult turns an accepted request
 * into a job id, which processProgress polls every three seconds, forwarding progress to the
 * reporter until the job finishes, fails or is canceled. An optional default assignee and comment,
 * set through the setters, are included in whichever request is sent.
 */
package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientException;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.io.http.IHttpClientDataProvider;
import com.garnolor.dqc.io.http.RequestTimeoutException;
import com.garnolor.dqc.io.multipart.MultipartPart;
import com.garnolor.dqc.io.multipart.MultipartWriter;
import com.garnolor.epp.dqc.steps.DqitImportMode;
import com.garnolor.epp.internal.MetadataException;
import com.garnolor.epp.internal.RemoteAppMetadata;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Utility class for publishing data to importer
 */
public class IssuePublisher {
    
    private static final String LOCAL_SUBPATH = "local";
    private static final String REMOTE_SUBPATH = "remote";
    private static final String STATUS_SUBPATH = "status";
    
    /**
     * Pause in milliseconds between status polls, passed to Thread.sleep; it also bounds how long
     * a cancel request waits before it is noticed.
     */
    private static final int REPORT_SLEEP_INTERVAL = 3000;
    
    /**
     * Base URL of the importer service, resolved once in the constructor and used as the prefix of
     * every request.
     */
    private final String importerUrl;
    /**
     * Optional; null leaves the parameter out of both the JSON parameters and the query string.
     */
    private String defaultAssignee;
    private String defaultComment;
    
    /**
     * Supplies the server URL and the configuration applied to every CommonHttpClient created
     * here.
     */
    private IUrlResource urlResource;
    
    /**
     * Constructor.
     */
    public IssuePublisher(IUrlResource urlResource) throws PublisherException {
        this.urlResource = urlResource;
        
        RemoteAppMetadata md;
        try {
            md = new RemoteAppMetadata(urlResource);
        } catch (MetadataException e) {
            throw new PublisherException(e.getMessage());
        }
        
        RemoteAppMetadata.AppInfo ai = md.getAppInfo(RemoteAppMetadata.APPID_DQIT);
        // A server without the DQIT application is rejected before any import is attempted.
        if (ai == null) {
            throw new PublisherException("No DQIT instance detected at " + urlResource.getUrl());
        }
        
        importerUrl = ai.getServiceUrl("importer");
        AssertUtil.assertNotNull(importerUrl, "importer service not found");
    }

    /**
     * Publishes data to server.
     * 
     * @param issueType issue type
     * @param csvFile input file
     * @param importMode import mode
     * @param reporter progress reporter
     * @return published data summary.
     * @throws PublisherException if problems
     * @throws IOException unexpected io problem
     */
    public PublisherResult publish(String issueType, File csvFile, DqitImportMode importMode, 
                                   IProgressReporter reporter) throws PublisherException, IOException {
        
        if ("localhost".equalsIgnoreCase(new URL(importerUrl).getHost())) {
            return localPublish(issueType, csvFile, importMode, reporter);
        }
        
        return remotePublish(issueType, csvFile, importMode, reporter);
    }
    
    private PublisherResult remotePublish(final String issueType, final File csvFile, 
                                final DqitImportMode importMode, IProgressReporter reporter) throws IOException, PublisherException {
        
        // The same boundary must go into both the writer and the Content-type header, or the
        // server cannot split the parts.
        String boundary = MultipartWriter.createBoundary();
        
        final JsonObject params = new JsonObject();
        params.addProperty("issueType", issueType);
        params.addProperty("importMode", importMode.toString());
        if (defaultAssignee != null) {
            params.addProperty("defaultAssignee", defaultAssignee);
        }
        if (defaultComment != null) {
            params.addProperty("defaultComment", defaultComment);
        }
        
        // Called by the HTTP client to write the body: a JSON part with the parameters first, then
        // a CSV part copied from the file stream.
        IHttpClientDataProvider dataProvider = new IHttpClientDataProvider() {
            
            @Override
            public void saveData(OutputStream orig) throws IOException {
                try {
                    MultipartWriter w = new MultipartWriter(orig, boundary);
                    
                    MultipartPart mp;
                    {
                        mp = w.nextMultipartPart();
                        mp.setHeader("Content-id", "parameters");
                        mp.setHeader("Content-type", "application/json");
                        OutputStream os = mp.getOutputStream();
                        try {
                            os.write(StringUtil.getUtf8Bytes(params.toString()));
                        } finally {
                            // Each part's stream is closed before the next part is started.
                            os.close();
                        }
                    }
                    {
                        mp = w.nextMultipartPart();
                        mp.setHeader("Content-id", "data");
                        mp.setHeader("Content-type", "text/csv");
                        OutputStream os = mp.getOutputStream();
                        FileInputStream fis = new FileInputStream(csvFile);
                        try {
                            FsUtil.copy(fis, os);
                        } finally {
                            FsUtil.safeClose(fis);
                            os.close();
                        }
                    }
                    
                    w.close();
                } finally {
                    // The request stream is closed even when writing a part fails.
                    FsUtil.safeClose(orig);
                }
            }
        };

        URL url = new URL(importerUrl + REMOTE_SUBPATH);
        
        // The client is disposed in finally only after processResult returns, because the status
        // polling reuses it.
        CommonHttpClient client = new CommonHttpClient();
        try {
            client.configureFromResource(urlResource);
            
            HttpClientRequest request = client.createPostRequest(url.toString());
            request.setHeader("Content-type", "multipart/mixed; boundary=" + boundary);
            request.setPayload(dataProvider);
            
            HttpClientResponse res = client.makeRequest(request);
            Map<String, Object> response = parseResponse(res);
            
            return processResult(client, response, reporter);
        } catch (HttpClientException e) {
            throw new PublisherException(e.getMessage());
        } catch (RequestTimeoutException e) {
            throw new PublisherException(e.getMessage());
        } finally {
            client.dispose();
        }
    }

    private PublisherResult localPublish(String issueType, File csvFile, 
        DqitImportMode importMode,
                                         IProgressReporter reporter) throws IOException, PublisherException {
        
        // Builds, for example, importerUrl +
        // "local?file=%2Ftmp%2Fa.csv&issueType=Bug&importMode=...", with every value URL-encoded.
        StringBuilder url = new StringBuilder(importerUrl + LOCAL_SUBPATH);
        url.append("?file=").append(encode(csvFile.getAbsolutePath()));
        url.append("&issueType=").append(encode(issueType));
        url.append("&importMode=").append(encode(importMode.toString()));
        maybeAppend(url, "defaultAssignee", defaultAssignee);
        maybeAppend(url, "defaultComment", defaultComment);
        
        CommonHttpClient client = new CommonHttpClient();
        try {
            client.configureFromResource(urlResource);
            
            // Everything travels in the query string, so this POST has no payload.
            HttpClientRequest request = client.createPostRequest(url.toString());
            HttpClientResponse res = client.makeRequest(request);
            Map<String, Object> response = parseResponse(res);
            
            return processResult(client, response, reporter);
        } catch (HttpClientException e) {
            throw new PublisherException(e.getMessage());
        } catch (RequestTimeoutException e) {
            throw new PublisherException(e.getMessage());
        } finally {
            client.dispose();
        }
    }

    private Map<String, Object> parseResponse(HttpClientResponse response) 
            throws PublisherException, IOException {
        
        // The whole body is read into memory as UTF-8 text before the type check, so error
        // messages can include the server's text.
        MimeType mt = response.getContentType();
        // A missing content type is treated as text/plain, which the JSON check below then
        // rejects.
        if (mt == null) {
            mt = new MimeType("text/plain");
        }
        InputStream is = response.getContentAsStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            FsUtil.copy(is, baos);
        } finally {
            is.close();
        }
        
        String msg = StringUtil.fromUtf8Data(baos.toByteArray());
        if (!(mt.isOfType("application", "json"))) {
            throw new PublisherException("Invalid response from server(" + mt + "):\n" + msg);
        }
        
        Object result;
        // Any failure of the parser, runtime errors included, becomes a PublisherException
        // carrying the raw body.
        try {
            result = JsonBridge.parse(new StringReader(msg));
        } catch (Throwable t) {
            throw new PublisherException("Cannot parse server response:\n" + msg);
        }
        
        // Only a top-level JSON object is accepted; an array or scalar is rejected.
        if (!(result instanceof Map)) {
            throw new PublisherException("Invalid response received:\n" + msg);
        }
        
        return (Map<String, Object>) result;
    }

    private PublisherResult processResult(CommonHttpClient client, Map<String, Object> response, 
        IProgressReporter reporter)
            throws IOException, PublisherException {
        
        // Matching is case-insensitive; a missing state falls through to the last throw with the
        // text null.
        String respStatus = (String)response.get("state");
        
        if ("success".equalsIgnoreCase(respStatus)) {
            // On success the response must hold jobId, which is handed to the polling loop
            // together with the same client.
            return processProgress(client, response.get("jobId").toString(), reporter);
        }
        if ("error".equalsIgnoreCase(respStatus)) {
            throw new PublisherException("Exception while publishing data: " + response.get("error"));
        }
        
        throw new PublisherException("Unknown server response state:\n" + respStatus);
    }

    private void maybeAppend(StringBuilder urlSb, String name, String value) {
        // Null values are skipped entirely, while an empty string still yields "&name=". For
        // example, defaultAssignee "team lead" gives "&defaultAssignee=team+lead".
        if (value == null) {
            return;
        }
        
        urlSb.append('&');
        urlSb.append(name);
        urlSb.append('=');
        urlSb.append(encode(value));
    }
    
    private String encode(String str) {
        // Form-encodes with UTF-8, so a space becomes + and a colon %3A; "C:\My Data" becomes
        // "C%3A%5CMy+Data".
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("UTF-8 is unsupported");
        }
    }

    private PublisherResult processProgress(CommonHttpClient client, String jobId, IProgressReporter reporter) 
            throws PublisherException {
        
        // jobId is appended without encoding.
        String url = importerUrl + STATUS_SUBPATH + "?jobId=" + jobId;
        
        try {
            // Polls until the job finishes or an exception ends the loop; there is no overall time
            // limit.
            while (true) {
                // Cancellation is checked once per cycle, before the request, so it is noticed at
                // most one sleep interval plus one request later.
                if (reporter.isCanceled()) {
                    throw new PublisherException("Import has been canceled");
                }
                
                HttpClientRequest request = client.createGetRequest(url);
                HttpClientResponse response = client.makeRequest(request);
                Map<String, Object> data = parseResponse(response);
                
                Object o = data.get("id");
                // A status without an id means the server no longer knows the job.
                if (o == null) {
                    throw new PublisherException("Task #" + jobId + " not found, probably canceled");
                }
                
                String state = (String)data.get("state");
                
                // A queued job has no progress data yet, so 0 is reported under a fixed label.
                if ("SCHEDULED".equals(state)) {
                    reporter.reportProgress("Waiting in queue", 0);
                } else {
                    // Every other state, FINISHED included, must carry a progress object; it is
                    // reported before the result is examined, so the final percentage is shown.
                    processProgressData(data.get("progress"), reporter);
                    
                    if ("FINISHED".equals(state)) {
                        String result = (String)data.get("result");
                        
                        if ("OK".equals(result)) {
                            return reportResult(data);
                        }
                        if ("FAILURE".equals(result)) {
                            throw new PublisherException((String)data.get("error"));
                        }
                        if ("ABORTED".equals(result)) {
                            throw new PublisherException("Import has been aborted");
                        }

                        // Unlike the other outcomes, this exception is unchecked and is not caught
                        // below.
                        throw new IllegalStateException("Unknown job result " + result);
                    }
                }
                
                try {
                    // Sleeping between polls keeps the server from being queried in a tight loop.
                    Thread.sleep (REPORT_SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    // Interruption ends polling with a checked exception.
                    throw new PublisherException("Import thread has been interrupted");
                }
            }
        } catch (HttpClientException e) {
            throw new PublisherException(e.getMessage());
        } catch (RequestTimeoutException e) {
            throw new PublisherException(e.getMessage());
        } catch (IOException e) {
            throw new PublisherException("IO Problem getting publish state: " + e.getMessage());
        } catch (JsonParseException e) {
            // Unlike the other failures, a JSON parse error is rethrown unchecked.
            throw new WrappingRuntimeException("Cannot parse response", e);
        }
    }

    private PublisherResult reportResult(Map<String, Object> task) {
        // The counts arrive as decimal strings, so "created":"12" gives 12; each warning is an
        // object whose message text is copied in list order.
        Map<String, Object> resultInfo = (Map)task.get("resultInfo");
        List<Object> warnings = (List)task.get("warnings");
        
        PublisherResult ret = new PublisherResult();
        ret.setInputCount(Long.parseLong((String)resultInfo.get("input")));
        ret.setCreatedCount(Long.parseLong((String)resultInfo.get("created")));
        ret.setUpdatedCount(Long.parseLong((String)resultInfo.get("updated")));
        ret.setReopenedCount(Long.parseLong((String)resultInfo.get("reopened")));
        ret.setClosedCount(Long.parseLong((String)resultInfo.get("closed")));
        
        for (Object obj: warnings) {
            Map<String, Object> msg = (Map)obj;
            ret.addWarning((String)msg.get("message"));
        }
        
        return ret;
    }

    private void processProgressData(Object progressData, IProgressReporter reporter) {
        // Progress must be a JSON object; anything else fails the poll with an unchecked
        // exception.
        if (!(progressData instanceof Map)) {
            throw new IllegalStateException("Received invalid progress data");
        }
        
        Map<String, Object> prog = (Map)progressData;
        String taskName = (String)prog.get("task");
        // Going through toString lets percentDone arrive either as a number or as a string whose
        // text is, for example, 42.5; both parse to 42.5.
        String sPct = prog.get("percentDone").toString();
        
        // StringUtil.nvl picks the phase label from the task name and the fallback "Executing".
        reporter.reportProgress(StringUtil.nvl(new String[]{taskName, "Executing"}), Double.parseDouble(sPct));
    }

    public String getDefaultAssignee() {
        return defaultAssignee;
    }

    /**
     * Takes effect only for publish calls made after it is set, and applies to every later call on
     * this instance.
     */
    public void setDefaultAssignee(String defaultAssignee) {
        this.defaultAssignee = defaultAssignee;
    }
    
    public String getDefaultComment() {
        return defaultComment;
    }

    /**
     * Same rule as the assignee: null omits the comment from the request.
     */
    public void setDefaultComment(String defaultComment) {
        this.defaultComment = defaultComment;
    }

}
