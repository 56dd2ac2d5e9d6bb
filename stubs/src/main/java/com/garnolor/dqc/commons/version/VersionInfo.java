// Stand-in for the platform's version number (com.garnolor.dqc.commons.version.VersionInfo).
package com.garnolor.dqc.commons.version;

/**
 * A version "major.minor.patch"; missing parts count as 0, so "2.1" is 2.1.0.
 */
public class VersionInfo {
	private final int major;
	private final int minor;
	private final int patch;

	public VersionInfo(String version) {
		String[] parts = version.trim().split("\\.");
		if (parts.length > 3) {
			throw new IllegalArgumentException("Invalid version '" + version + "'");
		}
		this.major = Integer.parseInt(parts[0]);
		this.minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		this.patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
