// Stand-in for the platform's plugin configuration (com.garnolor.dqc.commons.plugin.PluginConfiguration).
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.version.VersionInfo;

/**
 * Configuration shared by the plugin: its message texts and the product version.
 */
public class PluginConfiguration {
	private static final String PRODUCT_VERSION = "1.0.0";
	private static final PluginConfiguration INSTANCE = new PluginConfiguration();

	public static PluginConfiguration getInstance() {
		return INSTANCE;
	}

	/**
	 * The plugin's message texts; the stand-in ships none, so each key gives itself.
	 */
	public IMessageResources getMessageResources() {
		return key -> key;
	}

	public VersionInfo getPurityVersion() {
		return new VersionInfo(PRODUCT_VERSION);
	}
}
