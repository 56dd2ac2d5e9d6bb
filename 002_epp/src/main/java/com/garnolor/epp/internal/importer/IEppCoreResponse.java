/*
 * Declares the response operations the endpoints use to write their replies.
 */
package com.garnolor.epp.internal.importer;

import java.io.IOException;
import java.io.OutputStream;

public interface IEppCoreResponse {

    void setContentType(String type);

    void disableCache();

    OutputStream getOutputStream() throws IOException;

    void safeClose() throws IOException;
}
