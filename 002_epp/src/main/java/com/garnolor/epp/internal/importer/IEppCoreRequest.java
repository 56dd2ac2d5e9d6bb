/*
 * Declares the request data the import and metadata endpoints read, including a request path
 * already classified as a PathInfoType.
 */
package com.garnolor.epp.internal.importer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public interface IEppCoreRequest {
    /**
     * The path kinds AbstractImporterStreamEndPoint dispatches on; UNKNOWN gets a JSON error
     * reply.
     */
    public enum PathInfoType {
        STATUS,
        LOCAL,
        REMOTE,
        UNKNOWN
    }

    CharSequence getServletPath();

    PathInfoType getPathInfo();

    void setCharacterEncoding(String encoding) throws UnsupportedEncodingException;

    boolean isLocalHostRequest();

    String getRemoteAddr();

    String getParameter(String name);

    String getUserName();

    String getContentType();

    InputStream getInputStream() throws IOException;

    Map<String, String[]> getParameterMap();

    String getContextPath();
}
