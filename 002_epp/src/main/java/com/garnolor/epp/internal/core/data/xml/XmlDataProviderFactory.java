/*
 * Hands out one XmlDataProvider at a time over an xml data file and an attachment folder, both
 * resolved against a base directory in init. createProvider and providerDisposed share
 * providerInUse under this object's monitor. A caller that asks for a provider while another one
 * is still out blocks until that provider reports itself disposed or its life span limit passes,
 * whichever comes first. Setters configure the file and folder names, and init must run before the
 * first createProvider so that dataFile, attachmentStorageFolder and mdProv are set.
 */
package com.garnolor.epp.internal.core.data.xml;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.epp.context.IEppDatabaseSupport;
import com.garnolor.epp.core.data.IDataProvider;
import com.garnolor.epp.core.data.IDataProviderFactory;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.lib.authclient.core.IAuthManager;

import java.io.File;

/**
 * {@link IDataProviderFactory} implementation that provides {@link IDataProvider}s built-in xml repository.
 */
public class XmlDataProviderFactory implements IDataProviderFactory {
    /**
     * Name of the data file, resolved against the base directory in init; it must be set before
     * init or the assertion there fails.
     */
    private String fileName;
    /**
     * Defaults to a folder named attachments under the base directory; setting it to null makes
     * init fail its assertion.
     */
    private String attachmentStorage = "attachments";

    private File dataFile;

    private File attachmentStorageFolder;

    /**
     * The single provider currently handed out, or null when none is; read and written only while
     * holding this object's monitor.
     */
    private XmlDataProvider providerInUse;

    private IMdProvider mdProv;

    @Override
    public IDataProvider createProvider(IAuthManager authManager) throws Exception {
        synchronized (this) {
            // Loops because wait can return on notify, on timeout or spuriously, so the holder and
            // its limit are checked again each time.
            while(providerInUse != null) {
                long now = System.currentTimeMillis();
                long lifeSpanLimit = providerInUse.getLifeSpanLimit();
                // A holder whose life span limit has passed is dropped, so a client that never
                // releases its provider cannot block the factory forever.
                if(lifeSpanLimit <= now) {
                    providerInUse = null;
                    break;
                }
                // The wait time is always positive here because lifeSpanLimit is greater than now,
                // so this never becomes wait(0), which would wait without a limit.
                wait(lifeSpanLimit - now);
            }
            providerInUse = new XmlDataProvider(dataFile, attachmentStorageFolder, mdProv, this, authManager);
            return providerInUse;
        }
    }

    /**
     * Invoked by "owning" provider when the client has no longer need for it.
     * This allows the factory to handle situations when some code wants a provider
     * but does not release it.
     * 
     * @param prov the "owning" provider
     */
    public void providerDisposed(XmlDataProvider prov) {
        synchronized(this) {
            // Only the current holder can clear the slot, so a provider that was already dropped
            // for exceeding its life span cannot release its successor.
            if(providerInUse == prov) {
                providerInUse = null;
                // Wakes one thread blocked in createProvider, which then finds the slot empty and
                // builds its provider.
                notify();
            }
        }
    }

    @Override
    public void init(File baseDir, IMdProvider mdProvider, ILogger logger, IEppDatabaseSupport databaseSupport) throws Exception {
        AssertUtil.assertNotNull(fileName, "fileName is missing on XmlDataProviderFactory");
        AssertUtil.assertNotNull(attachmentStorage, "attachmentStorage is missing on XmlDataProviderFactory");
        this.mdProv = mdProvider;
        dataFile = FilesystemUtils.combineFileNames(baseDir, fileName);
        attachmentStorageFolder = FilesystemUtils.combineFileNames(baseDir, attachmentStorage);
        // If mkdirs fails or the path names an existing file, the isDirectory check below rejects
        // the path.
        if (!attachmentStorageFolder.exists()) {
            attachmentStorageFolder.mkdirs();
        }
        if (!attachmentStorageFolder.isDirectory()) {
            throw new IllegalStateException("Attachment storage path '" + attachmentStorage + "' is not a directory");
        }
    }

    @Override
    public void open() throws Exception {
        // nothing to open
    }

    @Override
    public void dispose() throws Exception {
        // nothing to free
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAttachmentStorage() {
        return attachmentStorage;
    }

    public void setAttachmentStorage(String attachmentStorage) {
        this.attachmentStorage = attachmentStorage;
    }
}
