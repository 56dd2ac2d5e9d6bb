/*
 * Exposes one attachment of an issue. Its metadata lives in a bean, and its content is a file that
 * the data provider locates from the issue id and the attachment id. A missing file reads as size
 * -1 and as an empty stream rather than as an error. Overwriting replaces the file's content.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IIssueAttachment;
import com.garnolor.epp.internal.core.data.xml.beans.XmlAttachmentBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class XmlAttachment implements IIssueAttachment {

    private final XmlAttachmentBean bean;
    
    private final XmlDataProvider prov;
    
    private final IIssue owner;

    public XmlAttachment(XmlAttachmentBean bean, IIssue owner, XmlDataProvider prov) {
        this.bean = bean;
        this.owner = owner;
        this.prov = prov;
    }

    @Override
    public String getFileName() {
        return bean.getName();
    }

    @Override
    public long getFileSize() {
        final File f = prov.getAttachmentFile(getIssueId(), bean.getId());
        if (!f.exists()) {
            return -1L;
        }
        return f.length();
    }

    @Override
    public long getId() {
        return bean.getId();
    }

    @Override
    public long getIssueId() {
        return owner.getId();
    }

    @Override
    public IIssue getIssue() {
        return owner;
    }

    @Override
    public InputStream openStream() throws IOException {
        // The caller must close the returned stream.
        final File f = prov.getAttachmentFile(getIssueId(), bean.getId());
        if (!f.exists()) {
            return new ByteArrayInputStream(new byte[0]);
        }
        return new FileInputStream(f);
    }

    @Override
    public void overwriteWith(InputStream is, long size) throws IOException {
        final File f = prov.getAttachmentFile(getIssueId(), bean.getId());
        // Opening the output stream truncates any existing file before copying. Closing it in
        // finally releases the file even when the copy fails.
        final FileOutputStream fos = new FileOutputStream(f);
        try {
            FsUtil.copy(is, fos);
        } finally {
            fos.close();
        }
    }
}
