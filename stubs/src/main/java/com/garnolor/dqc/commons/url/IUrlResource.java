// Stand-in for the platform's named URL resource (com.garnolor.dqc.commons.url.IUrlResource).
package com.garnolor.dqc.commons.url;

/**
 * A URL together with the credentials to reach it.
 */
public interface IUrlResource {

	String getUrl();

	/**
	 * The credentials (a java.net.PasswordAuthentication for basic authentication), or null when
	 * the resource needs none.
	 */
	Object getAuthConfig();
}
