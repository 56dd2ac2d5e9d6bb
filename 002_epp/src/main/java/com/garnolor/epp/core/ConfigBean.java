/*
 * Holds the application configuration as a bean: file locations for metadata and messages, the
 * data provider factory, the workflow engine, the auth manager factory, the application name and
 * the global settings. The two file locations and the settings object are created up front and
 * have no setters, so callers fill them in through the returned objects. The other references stay
 * null until their setters are called.
 */
package com.garnolor.epp.core;

import com.garnolor.epp.context.IEppGlobalAppSettings;
import com.garnolor.epp.core.data.IDataProviderFactory;
import com.garnolor.epp.core.workflow.IWorkflowEngine;
import com.garnolor.lib.authclient.core.IAuthManagerFactory;

public class ConfigBean {

    private FileLocation metadataProvider = new FileLocation();
    private FileLocation messages = new FileLocation();
    private IDataProviderFactory dataProvider;
    private IWorkflowEngine workflowEngine;
    /**
     * Final and created once, so every caller of getGlobalSettings gets the same instance and sees
     * changes made through its setters.
     */
    private final GlobalSettings globalSettings = new GlobalSettings();
    private IAuthManagerFactory authFactory;
    private String appName;

    public GlobalSettings getGlobalSettings() {
        return globalSettings;
    }

    public FileLocation getMetadataProvider() {
        return metadataProvider;
    }

    public FileLocation getMessages() {
        return messages;
    }

    public IWorkflowEngine getWorkflowEngine() {
        return workflowEngine;
    }

    public void setWorkflowEngine(IWorkflowEngine workflowEngine) {
        this.workflowEngine = workflowEngine;
    }

    public IDataProviderFactory getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(IDataProviderFactory dataProvider) {
        this.dataProvider = dataProvider;
    }

    public IAuthManagerFactory getAuthFactory() {
        return authFactory;
    }

    public void setAuthFactory(IAuthManagerFactory authFactory) {
        this.authFactory = authFactory;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Mutable settings exposed through IEppGlobalAppSettings. Defaults are false for both flags,
     * 60000 ms (one minute) of task-history idle time and 50 history entries.
     */
    public static class GlobalSettings implements IEppGlobalAppSettings {
        private boolean accessibleApplication = false;
        private boolean safeMode = false;
        private long maxTaskHistoryIdleInMillis = 60000;
        private int maxTaskHistorySize = 50;

        @Override
        public boolean isAccessibleApplication() {
            return accessibleApplication;
        }

        public void setAccessibleApplication(boolean accessibleApplication) {
            this.accessibleApplication = accessibleApplication;
        }

        @Override
        public boolean isSafeMode() {
            return safeMode;
        }

        public void setSafeMode(boolean safeMode) {
            this.safeMode = safeMode;
        }

        @Override
        public long getMaxTaskHistoryIdleInMillis() {
            return maxTaskHistoryIdleInMillis;
        }

        public void setMaxTaskHistoryIdleInMillis(long maxTaskHistoryIdleInMillis) {
            this.maxTaskHistoryIdleInMillis = maxTaskHistoryIdleInMillis;
        }

        @Override
        public int getMaxTaskHistorySize() {
            return maxTaskHistorySize;
        }

        public void setMaxTaskHistorySize(int maxTaskHistorySize) {
            this.maxTaskHistorySize = maxTaskHistorySize;
        }
    }

    /**
     * Wraps a single file name, which stays null until setFile is called.
     */
    public static class FileLocation {
    	private String file;

    	public String getFile() {
    		return file;
    	}

    	public void setFile(String fileName) {
    		this.file = fileName;
    	}
    }
}
