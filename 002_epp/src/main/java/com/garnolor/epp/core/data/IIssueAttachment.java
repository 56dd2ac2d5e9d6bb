/*
 * Declares a file attached to an issue, with its owner, name and size, and reading and overwriting
 * streams.
 */
package com.garnolor.epp.core.data;

import java.io.IOException;
import java.io.InputStream;

public interface IIssueAttachment {
    long getId();

    long getIssueId();

    IIssue getIssue();

    String getFileName();

    long getFileSize();

    InputStream openStream() throws IOException;

    void overwriteWith(InputStream data, long newFileSize) throws IOException;
}
