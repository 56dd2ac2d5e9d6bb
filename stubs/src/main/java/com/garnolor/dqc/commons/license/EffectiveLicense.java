// Stand-in for the platform's merged licence (com.garnolor.dqc.commons.license.EffectiveLicense).
package com.garnolor.dqc.commons.license;

import com.garnolor.dqc.commons.version.VersionInfo;

/**
 * The licence in effect after all active licences are merged.
 */
public class EffectiveLicense {
	private final VersionInfo version;

	public EffectiveLicense(VersionInfo version) {
		this.version = version;
	}

	/** Product version the licence is for. */
	public VersionInfo getVersion() {
		return version;
	}
}
