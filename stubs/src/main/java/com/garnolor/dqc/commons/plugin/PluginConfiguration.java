// Stand-in for the platform's plugin configuration (com.garnolor.dqc.commons.plugin.PluginConfiguration).
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.version.VersionInfo;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Configuration shared by the plugin: its message texts and the product version.
 */
public class PluginConfiguration {
	/** Base name of the optional bundle with message texts. */
	private static final String BUNDLE = "com.garnolor.dqc.commons.plugin.messages";
	private static final String PRODUCT_VERSION = "1.0.0";
	private static final PluginConfiguration INSTANCE = new PluginConfiguration();

	public static PluginConfiguration getInstance() {
		return INSTANCE;
	}

	/**
	 * Texts from the bundle {@value #BUNDLE}; a key the bundle does not define (or a missing
	 * bundle) gives the key itself.
	 */
	public IMessageResources getMessageResources() {
		return key -> {
			try {
				return ResourceBundle.getBundle(BUNDLE).getString(key);
			} catch (MissingResourceException e) {
				return key;
			}
		};
	}

	public VersionInfo getPurityVersion() {
		return new VersionInfo(PRODUCT_VERSION);
	}
}
