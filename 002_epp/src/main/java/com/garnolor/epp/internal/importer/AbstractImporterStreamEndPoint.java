/*
 * Serves the issue-import HTTP endpoints through the request and response abstractions. GET
 * returns task status as JSON or an HTML usage page; POST dispatches on the path type to a remote
 * upload import, a localhost-only import of a server file, or status. Both import paths fill an
 * ImportIssuesTask config bean from request parameters, check the issue type against metadata,
 * start the task asynchronously and answer with its job id, which later status calls look up.
 * Subclasses supply logging, the parameter prefix and runWithEppContext, through which every
 * executor, data-provider and auth access here passes.
 */
package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.commons.beanwriter.MapReflectionUtils;
import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.io.multipart.MultipartPart;
import com.garnolor.dqc.io.multipart.MultipartReader;
import com.garnolor.epp.core.data.DqitUser;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.md.IIssueType;
import com.garnolor.epp.core.operations.ConversionUtils;
import com.garnolor.epp.core.operations.ITaskExecutor;
import com.garnolor.epp.core.operations.MessageSeverity;
import com.garnolor.epp.core.operations.TaskLogger;
import com.garnolor.epp.core.operations.tasks.ITaskHandle;
import com.garnolor.epp.core.operations.tasks.ITaskProgressReport;
import com.garnolor.epp.core.operations.tasks.ImportIssuesTask;
import com.garnolor.epp.core.operations.tasks.TaskResult;
import com.garnolor.epp.core.operations.tasks.TaskState;
import com.garnolor.epp.core.util.EppUtil;
import com.garnolor.epp.importer.core.ImportCheckException;
import com.garnolor.epp.importer.core.ImportException;
import com.garnolor.lib.authclient.core.IAuthManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point for issues import
 */
public abstract class AbstractImporterStreamEndPoint {

    public AbstractImporterStreamEndPoint() {
        // nothing
    }

    /**
     * Receives a message and the throwable behind it; it is called when a status lookup fails and
     * when a remote import fails with anything other than ImportCheckException.
     */
    protected abstract void log(String toLog, Throwable e);

    /**
     * Work that needs the executor, data provider and auth manager. The long it returns is used as
     * the job id by the import methods, while the status handler returns 0.
     */
    public interface RunWithEppContext {
        long run(ITaskExecutor taskExecutor, IDataProvider dataProvider, IAuthManager authManager) throws Exception;

    }

    /**
     * Subclasses provide the context here. doRemoteImport and doLocalImport return this method's
     * result as the job id, so an implementation must pass the action's return value through.
     */
    protected abstract long runWithEppContext(RunWithEppContext action) throws Exception;

    public void doGet(IEppCoreRequest req, IEppCoreResponse resp) throws Exception {
        // STATUS answers with JSON and with caching disabled, so repeated polls see the current
        // task state; any other path gets the HTML usage page.
        if (IEppCoreRequest.PathInfoType.STATUS.equals(req.getPathInfo())) {
            resp.setContentType("application/json; charset=utf-8");
            resp.disableCache();
            performStatus(req, resp);
        } else {
            resp.setContentType("text/html; charset=utf-8");

            StringBuilder sb = new StringBuilder();
            // The usage text is loaded from a classpath resource next to this class and decoded as
            // UTF-8.
            Reader reader = new InputStreamReader(AbstractImporterStreamEndPoint.class
                    .getResourceAsStream("ImporterServletUsage.txt"), StandardCharsets.UTF_8);
            try {
                char[] buf = new char[4096];
                int len;
                // Reads in chunks of up to 4096 chars until read reports end of stream with -1.
                while ((len = reader.read(buf)) > 0) {
                    sb.append(buf, 0, len);
                }
            } finally {
                reader.close();
            }

            String usage = sb.toString();
            // Every {servletPath} placeholder in the text is replaced with this request's servlet
            // path.
            usage = usage.replace("{servletPath}", req.getServletPath());

            OutputStream os = resp.getOutputStream();
            os.write(StringUtil.getUtf8Bytes(usage));
            os.flush();
            os.close();
        }
    }

    public void doPost(IEppCoreRequest req, IEppCoreResponse resp) throws Exception {
        // Disabled up front because every branch below writes a reply.
        resp.disableCache();

        JsonObject result = new JsonObject();

        // Set before any branch below reads parameters or the body.
        req.setCharacterEncoding("UTF-8");

        JsonBridge.IJsonBridgeResponse jsonResponseAdapter = createResponseJsonAdapter(resp);

        switch (req.getPathInfo()) {
        case REMOTE:
            performRemoteImport(req, resp);
            break;

        case LOCAL:
            // A local import names a file on the server, so it is refused unless the request comes
            // from the local host. The refusal is written as a JSON ERROR and no task is started.
            if (!req.isLocalHostRequest()) {
                result.addProperty("state", "ERROR");
                result.addProperty("error",
                        "Host '" + req.getRemoteAddr() + "' is not allowed to access local import service.");

                JsonBridge.writeJsonResponse(jsonResponseAdapter, result);

                return;
            }
            performLocalImport(req, resp);
            break;

        case STATUS:
            performStatus(req, resp);
            break;

        case UNKNOWN:
            result.addProperty("state", "ERROR");
            result.addProperty("error", "Unknown request path '" + req.getPathInfo() + "'");

            JsonBridge.writeJsonResponse(jsonResponseAdapter, result);
            break;
        }
    }

    /**
     * Forwards each of the three calls to resp unchanged, giving JsonBridge.writeJsonResponse the
     * interface it expects.
     */
    static JsonBridge.IJsonBridgeResponse createResponseJsonAdapter(IEppCoreResponse resp) {
        return new JsonBridge.IJsonBridgeResponse() {
            @Override
            public void setContentType(String type) {
                resp.setContentType(type);
            }

            @Override
            public void safeClose() throws IOException {
                resp.safeClose();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return resp.getOutputStream();
            }
        };
    }

    /**
     * Looks up the task named by the jobId parameter inside the EPP context and writes its
     * description. The action returns 0 because only the written response matters.
     */
    private void performStatus(final IEppCoreRequest req, final IEppCoreResponse resp) throws Exception {
        runWithEppContext((taskExecutor, dataProvider, authManager) -> {
            JsonObject result;
            try {
                String paramVal;

                // A missing jobId fails the assertion and a non-numeric one makes parseLong throw;
                // both reach the catch below and are reported as an error with a stack trace.
                paramVal = req.getParameter("jobId");
                AssertUtil.assertNotNull(paramVal, "jobId parameter is missing");

                Long id = Long.parseLong(paramVal);

                ITaskHandle task = taskExecutor.getTaskById(id);
                // Tasks of other types are treated as not found, so only import tasks are exposed.
                // For example, id 7 belonging to another type gives "Job 7 not found".
                if (task != null && !ImportIssuesTask.TYPE_ID.equals(task.getTypeId())) {
                    task = null;
                }

                if (task != null) {
                    result = buildTaskInfo(task);
                } else {
                    result = new JsonObject();
                    result.addProperty("error", "Job " + id + " not found");
                }
            } catch (final Throwable e) {
                log(e.getMessage(), e);
                result = new JsonObject();
                result.addProperty("error", ExceptionUtil.collectStackTrace(e));
            }

            JsonBridge.writeJsonResponse(createResponseJsonAdapter(resp), result);
            return 0L;
        });
    }

    /**
     * Always emits id and state. A FINISHED task adds result, an error on FAILURE, warnings and
     * resultInfo, and any state other than SCHEDULED adds progress. For example, a finished
     * successful task yields id, state FINISHED, result, warnings, resultInfo and progress.
     */
    private JsonObject buildTaskInfo(ITaskHandle task) {
        TaskState state = task.getState();
        JsonObject jOut = new JsonObject();
        jOut.addProperty("id", task.getId());
        jOut.addProperty("state", state.name());
        if (state == TaskState.FINISHED) {
            ITaskHandle.IExecutorTaskResult res = task.getTaskResult();
            jOut.addProperty("result", res.getRunResult().name());
            if (res.getRunResult() == TaskResult.FAILURE) {
                jOut.addProperty("error", makeError(task));
            }
            JsonArray jMessages = new JsonArray();
            jOut.add("warnings", jMessages);
            // Only WARNING messages reach the client; other severities are skipped.
            for (TaskLogger.MessageInfo mi : res.getMessages()) {
                if (mi.getSeverity() != MessageSeverity.WARNING) {
                    continue;
                }
                JsonObject el = new JsonObject();
                el.addProperty("message", mi.getMessage());
                jMessages.add(el);
            }

            JsonObject jValues = new JsonObject();
            jOut.add("resultInfo", jValues);
            // Return values are stringified, with null becoming an empty string, so every
            // resultInfo entry is a JSON string.
            for (Map.Entry<String, Object> ent : res.getReturnValues().entrySet()) {
                jValues.addProperty(ent.getKey(), safeToString(ent.getValue()));
            }
        }

        // Scheduled tasks get no progress section; every other state includes the current task
        // name and percent done.
        if (!TaskState.SCHEDULED.equals(state)) {
            ITaskProgressReport progress = task.getProgressInfo();
            JsonObject jProg = new JsonObject();
            jProg.addProperty("task", progress.getTaskName());
            jProg.addProperty("percentDone", progress.getPercentDone());
            jOut.add("progress", jProg);
        }
        return jOut;
    }

    /**
     * Unwraps the failure and, for an ImportCheckException, returns only its message. Otherwise it
     * returns the outer exception's message, a newline, then the stack trace, or "No error found!"
     * when the result holds no exception.
     */
    private String makeError(ITaskHandle task) {
        ITaskHandle.IExecutorTaskResult result = task.getTaskResult();
        Throwable ex = result.getException();
        Throwable unwrapped = ExceptionUtil.unwrapException(ex);
        if (unwrapped instanceof ImportCheckException) {
            return unwrapped.getMessage(); // this is our exception, reasonable (clean) message is already produced, no
                                           // stack is here
        } else {
            StringBuilder sb = new StringBuilder();
            if (ex != null) {

                if (ex.getMessage() != null) {
                    sb.append(ex.getMessage());
                }

                // The newline is added only after a non-empty message, so the text never starts
                // with a blank line.
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                sb.append(ExceptionUtil.collectStackTrace(ex));
            } else {
                sb.append("No error found!");
            }

            return sb.toString();
        }
    }

    private String safeToString(Object input) {
        if (input == null) {
            return "";
        }
        return input.toString();
    }

    /**
     * Runs the local import and always writes a JSON reply. It is SUCCESS with jobId, or ERROR
     * carrying the bare message for ImportCheckException and the full stack trace for anything
     * else.
     */
    private void performLocalImport(IEppCoreRequest req, IEppCoreResponse resp) throws IOException {
        JsonObject result = new JsonObject();
        try {
            long id = doLocalImport(req, resp);
            result.addProperty("state", "SUCCESS");
            result.addProperty("jobId", id);
        } catch (Throwable e) {
            String text;
            if (e instanceof ImportCheckException) {
                text = e.getMessage();
            } else {
                text = ExceptionUtil.collectStackTrace(e);
            }
            result.addProperty("state", "ERROR");
            result.addProperty("error", text);
        }

        JsonBridge.writeJsonResponse(createResponseJsonAdapter(resp), result);
    }

    /**
     * Saves the uploaded data part into a temporary file, collects the JSON parameters and starts
     * the import task. On success the temporary file is handed to the task; on any failure it is
     * released here. Unexpected errors are also logged, whereas an ImportCheckException only
     * returns its message.
     */
    private void performRemoteImport(IEppCoreRequest req, IEppCoreResponse resp) throws IOException {
        JsonObject result = new JsonObject();

        ITemporaryFileProvider fileProvider = DefaultTemporaryFileProvider.getInstance();
        ITemporaryFile tempFile = fileProvider.createTemporaryFile();
        try {
            File csvFile = tempFile.getFile();

            Map<String, String> paramMap = new HashMap<String, String>();

            handleMultipart(req, csvFile, paramMap);

            long id = doRemoteImport(req, tempFile, paramMap);
            result.addProperty("state", "SUCCESS");
            result.addProperty("jobId", id);
        } catch (Throwable e) {
            // delete the temporary file
            tempFile.release();

            String text;
            if (e instanceof ImportCheckException) {
                text = e.getMessage();
            } else {
                text = ExceptionUtil.collectStackTrace(e);
                log("Unexpected exception when importing data: " + ExceptionUtil.getExceptionMessage(e), e);
            }
            result.addProperty("state", "ERROR");
            result.addProperty("error", text);
        }

        JsonBridge.writeJsonResponse(createResponseJsonAdapter(resp), result);
    }

    /**
     * Requires a multipart body and routes each part by its Content-id header: data is copied into
     * csvFile, parameters are parsed as a JSON object into paramMap, and any other id fails. A
     * repeated data part overwrites the file, and repeated parameters merge with later keys
     * winning. If either part never appears, an ImportCheckException names the missing one.
     */
    private void handleMultipart(IEppCoreRequest req, File csvFile, Map<String, String> paramMap)
            throws ImportException, IOException {

        String ct = req.getContentType();
        MimeType mt = new MimeType(ct);
        // Non-multipart content types are rejected before the body is read; for example,
        // application/json gives a protocol error naming that type.
        if (!mt.isOfType("multipart", null))
            throw new ImportCheckException("Protocol error: Invalid request, found content type " + ct);

        boolean gotParams = false;
        boolean gotFile = false;

        InputStream is = req.getInputStream();
        try {
            MultipartReader mr = new MultipartReader(is, mt);
            MultipartPart part;
            while ((part = mr.nextMultipartPart()) != null) {
                String contentId = part.getHeader("Content-id");
                if ("data".equals(contentId)) {
                    gotFile = true;
                    InputStream pis = part.getInputStream();
                    FileOutputStream fos = new FileOutputStream(csvFile);
                    try {
                        FsUtil.copy(pis, fos);
                    } finally {
                        FsUtil.safeClose(fos);
                        FsUtil.safeClose(pis);
                    }
                } else if ("parameters".equals(contentId)) {
                    gotParams = true;
                    InputStream pis = part.getInputStream();
                    try {
                        Object data = JsonBridge.parse(pis);
                        // The parameter part must be a JSON object, which JsonBridge.parse turns
                        // into a Map; a JSON array or a scalar fails here.
                        if (!(data instanceof Map)) {
                            throw new IllegalStateException("Invalid params object: " + data.getClass());
                        }
                        Map<String, Object> map = (Map<String, Object>) data;
                        for (Map.Entry<String, Object> ent : map.entrySet()) {
                            // Each value is stored in the form ConversionUtils.asString gives it.
                            paramMap.put(ent.getKey(), ConversionUtils.asString(ent.getValue()));
                        }
                    } finally {
                        FsUtil.safeClose(pis);
                    }
                } else {
                    throw new IllegalStateException("Unknown section '" + contentId + "'");
                }
            }
        } finally {
            // The request stream is closed even when a part fails. The presence checks run only
            // after all parts have been read.
            is.close();
        }
        if (!gotParams) {
            throw new ImportCheckException("Protocol error: No parameters received");
        }
        if (!gotFile) {
            throw new ImportCheckException("Protocol error: No file received");
        }
    }

    /**
     * Resolves the user from the request's user name, fills the config bean from the uploaded
     * parameters, checks that the issue type exists and schedules the task on the temporary file.
     * The returned handle id is the job id.
     */
    private long doRemoteImport(final IEppCoreRequest req, final ITemporaryFile tempFile, final Map<String, String> reqParams)
            throws Exception {
        return runWithEppContext((taskExecutor, dataProvider, authManager) -> {
            DqitUser user = EppUtil.findUser(authManager, req.getUserName());

            ImportIssuesTask.ImportIssuesConfigBean config = new ImportIssuesTask.ImportIssuesConfigBean();
            // If the subclass returns a null prefix, "@" is used instead.
            MapReflectionUtils.setupBean(
                convert(reqParams),
                config,
                getNotProcessedParameterPrefix() != null ? getNotProcessedParameterPrefix() : "@");

            IIssueType type = dataProvider.getMetadataProvider().getIssueMetadata(config.getIssueType());

            // An unknown issue type stops the import before any task is created.
            if (type == null) {
                throw new ImportCheckException("Issue type '" + config.getIssueType() + "' not found.");
            }

            ImportIssuesTask task = new ImportIssuesTask(tempFile, user, config);
            ITaskHandle handle = taskExecutor.invokeAsync(task, user);
            return handle.getId();
        });
    }

    /**
     * Wraps each value in a one-element array, so {issueType=X} becomes {issueType=[X]}. This
     * matches the array-valued map form setupBean receives in doLocalImport.
     */
    private Map<String, String[]> convert(Map<String, String> data) {
        Map<String, String[]> out = new HashMap<String, String[]>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            out.put(entry.getKey(), new String[]{entry.getValue()});
        }
        return out;
    }

    /**
     * Follows the same steps as doRemoteImport, but the bean comes from the sanitized request
     * parameter map and the data from the server path in the file parameter.
     */
    private long doLocalImport(final IEppCoreRequest req, IEppCoreResponse resp) throws Exception {
        return runWithEppContext((taskExecutor, dataProvider, authManager) -> {
            DqitUser user = EppUtil.findUser(authManager, req.getUserName());

            ImportIssuesTask.ImportIssuesConfigBean config = new ImportIssuesTask.ImportIssuesConfigBean();
            MapReflectionUtils.setupBean(StreamEndPointUtils.sanitizeParameterMap(req.getParameterMap()), config,
                    getNotProcessedParameterPrefix() != null ? getNotProcessedParameterPrefix() : "@");

            IIssueType type = dataProvider.getMetadataProvider().getIssueMetadata(config.getIssueType());

            if (type == null) {
                throw new ImportCheckException("Issue type '" + config.getIssueType() + "' not found.");
            }

            String filePath = req.getParameter("file");

            File csvFile = new File(filePath);
            // A path that does not exist on the server gives an ImportCheckException before any
            // task is created.
            if (!csvFile.exists()) {
                throw new ImportCheckException("File file '" + filePath + "' not found on the server.");
            }

            ImportIssuesTask task = new ImportIssuesTask(csvFile, user, config);
            ITaskHandle handle = taskExecutor.invokeAsync(task, user);
            return handle.getId();
        });
    }

    /**
     * The prefix passed to MapReflectionUtils.setupBean; returning null selects "@".
     */
    protected abstract String getNotProcessedParameterPrefix();
}
