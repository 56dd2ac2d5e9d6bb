package com.garnolor.epp.context;

/**
 * Holds global application settings. It might be saved to persistent storage,
 * but this is implementation detail.
 * <p>
 * Should be used to store global usable constrains and configurations.
 */
public interface IEppGlobalAppSettings {
	/**
	 * Read from the config by EppApplicationContext and shared by every instance context.
	 */
	boolean isAccessibleApplication();

	boolean isSafeMode();

	int getMaxTaskHistorySize();

	/**
	 * How long unused tasks are kept in history.
	 */
	long getMaxTaskHistoryIdleInMillis();
}
