/*
 * Writes metadata for one application, listing the importer and exporter services enabled at
 * construction. The reply is JSON by default, or XML when the format parameter says xml. Both
 * formats share the version from getVersionInfo and the service locations built by joinUrl, and
 * GET and POST give the same reply.
 */
package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.commons.util.xml.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application metadata entry point - lists the importer and exporter services.
 */
public abstract class AbstractMetadataStreamEndPoint {

    private static final String CT_XML = "text/xml";
    private static final String CT_JSON = "application/json";
    /**
     * Set at construction; each true flag adds its service entry to both formats.
     */
    private final boolean importer;
    private final boolean exporter;

    protected AbstractMetadataStreamEndPoint(boolean importer, boolean exporter) {
        this.importer = importer;
        this.exporter = exporter;
    }

    public void doGet(IEppCoreRequest req, IEppCoreResponse resp) throws Exception {
        String contextPath = req.getContextPath();

        String response;
        String cType;

        String format = req.getParameter("format");

        // The format is matched case-insensitively, and a missing or unknown value falls back to
        // JSON.
        if ("xml".equalsIgnoreCase(format)) {
            response = getXmlResponse(contextPath);
            cType = CT_XML;
        } else if ("json".equalsIgnoreCase(format)) {
            response = getJsonResponse(contextPath);
            cType = CT_JSON;
        } else {
            // default format json
            response = getJsonResponse(contextPath);
            cType = CT_JSON;
        }

        resp.setContentType(cType);

        // The body is encoded as UTF-8, and the stream is flushed and closed after writing.
        OutputStream os = resp.getOutputStream();
        os.write(StringUtil.getUtf8Bytes(response));
        os.flush();
        os.close();
    }

    public static final String IMPORTER_URL_PART = "importer";
    public static final String EXPORTER_URL_PART = "exporter";

    public static final String URL_PREFIX = "remote";

    private static final String getImporterUrl(String contextPath) {
        return joinUrl(contextPath, URL_PREFIX, IMPORTER_URL_PART);
    }

    private static final String getExporterUrl(String contextPath) {
        return joinUrl(contextPath, URL_PREFIX, EXPORTER_URL_PART);
    }

    /**
     * Returns "/" + prefix + "/" + part + "/"; for example, remote and importer give
     * /remote/importer/.
     */
    private static final String joinUrl(String contextPath, String prefix, String part) {
        return "/" + prefix + "/" + part + "/";
    }

    /**
     * Builds nested maps and lists such as applications: [{id, name, version, uiLocation,
     * services: [{id: importer, location: /remote/importer/}]}], then pretty-prints them through
     * JsonBridge.write.
     */
    private String getJsonResponse(final String contextPath) throws IOException {
        Map<String, Object> ret = new HashMap<String, Object>();

        List<Object> apps = new ArrayList<Object>();
        ret.put("applications", apps);
        // Copied into a HashMap, which is modifiable, so the services list can be put into it
        // afterwards.
        Map<String, Object> dqit = new HashMap<String, Object>(ArrayUtil.asMap(new String[]{
                "id", "com.garnolor.dqit",
                "name", "DQIT",
                "version", getVersionInfo(),
                "uiLocation", "/"}));
        apps.add(dqit);

        List<Object> svc = new ArrayList<Object>();
        dqit.put("services", svc);
        if (importer) {
            svc.add(ArrayUtil.asMap(new String[]{
                    "id", "importer",
                    "location", getImporterUrl(contextPath)}));
        }
        if (exporter) {
            svc.add(ArrayUtil.asMap(new String[]{
                    "id", "exporter",
                    "location", getExporterUrl(contextPath)}));
        }

        StringWriter sw = new StringWriter();
        JsonBridge.write(ret, sw, true);

        return sw.toString();
    }

    private String getXmlResponse(final String contextPath) throws IOException {
        StringWriter sw = new StringWriter();
        // Writes tab-indented XML declared as UTF-8, with the same nesting as the JSON form and
        // the application and service fields as attributes.
        XmlWriter w = new IndentingXmlWriter(sw, "UTF-8", "\t");
        w.startTag("appMetadata", null);
        w.startTag("applications", null);
        w.startTag(
                "application",
                ArrayUtil.asMap(new String[]{
                        "id", "com.garnolor.dqit",
                        "name", "DQIT",
                        "version", getVersionInfo(),
                        "uiLocation", "/"}));
        w.startTag("services", null);
        if (importer) {
            w.emptyTag("service",
                    ArrayUtil.asMap(new String[]{
                            "id", "importer",
                            "location", getImporterUrl(contextPath)}));
        }
        if (exporter) {
            w.emptyTag(
                    "service",
                    ArrayUtil.asMap(new String[]{
                            "id", "exporter",
                            "location", getExporterUrl(contextPath)}));
        }
        // Tags are closed in reverse order of opening, and the writer is closed before the buffer
        // is read.
        w.endTag("services");
        w.endTag("application");
        w.endTag("applications");
        w.endTag("appMetadata");
        w.close();

        return sw.toString();
    }

    public void doPost(IEppCoreRequest req, IEppCoreResponse resp) throws Exception {
        doGet(req, resp);
    }

    /**
     * Can be overridden; by default it reads the version from the plugin configuration singleton.
     */
    protected String getVersionInfo() {
        return PluginConfiguration.getInstance().getPurityVersion().toString();
    }
}
