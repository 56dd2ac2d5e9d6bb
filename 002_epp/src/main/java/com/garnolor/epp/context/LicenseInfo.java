/*
 * Holds a snapshot of license state. The given arrays are copied into lists and a set, and the
 * user home folder is always added to the search folders. The snapshot stops being current one
 * hour after construction, when isExpired turns true so callers can build a new one. isOk only
 * checks that at least one active license was passed.
 */
package com.garnolor.epp.context;

import com.garnolor.dqc.commons.branding.BrandingConstants;
import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.Licence;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.paths.PathsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Information about active license(s). 
 */
public class LicenseInfo {
	
	private final List<Licence> activeLicenses;
	private final EffectiveLicense effectiveLicense;
	private final List<LicenseManager.Failure> licenseFailures;
	private final Set<File> searchFolders;
	private final String version;
	
	private final long timeout;
	
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long REFRESH_RATE = 60L * 60 * 1000;	// 1 hour (60 min * 60 sec * 1000 milis) 
	
	public LicenseInfo(Licence[] activeLicenses, EffectiveLicense effLicense, File[] searchFolders, String version, LicenseManager.Failure[] failures) {
		super();
		this.version = version;
		this.licenseFailures = new ArrayList<LicenseManager.Failure>(Arrays.asList(failures));
		this.activeLicenses = new ArrayList<Licence>(Arrays.asList(activeLicenses));
		this.effectiveLicense = effLicense;
		// A HashSet drops duplicate folders, so adding user home when it is already listed leaves
		// the size unchanged.
		this.searchFolders = new HashSet<File>(Arrays.asList(searchFolders)); 
		this.searchFolders.add(new File(PathsHelper.getUserHome()));
		// Fixed at construction: an instance built at time T reports expired for any time after T
		// + 3,600,000 ms.
		this.timeout = System.currentTimeMillis() + REFRESH_RATE;
	}

	public List<Licence> getActiveLicenses() {
		return activeLicenses;
	}

	public EffectiveLicense getEffectiveLicense() {
		return effectiveLicense;
	}

	public Set<File> getSearchFolders() {
		return searchFolders;
	}

	public boolean isOk() {
		return activeLicenses.size() > 0;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > timeout;
	}

	public List<LicenseManager.Failure> getLicenseFailures() {
		return licenseFailures;
	}

	public String getVersion() {
		return version;
	}
	
	public String getProductCode() {
		return BrandingConstants.PRODUCT_ID;
	}
	
	/**
	 * Reads the effective license, so this needs a non-null effLicense.
	 */
	public String getLongVersion() {
		return effectiveLicense.getVersion().toString();
	}
}
