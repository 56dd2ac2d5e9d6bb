// Stand-in for the platform's product constants (com.garnolor.dqc.commons.branding.BrandingConstants).
package com.garnolor.dqc.commons.branding;

/**
 * Product identification.
 */
public class BrandingConstants {
	public static final String PRODUCT_ID = "dqc";
}
