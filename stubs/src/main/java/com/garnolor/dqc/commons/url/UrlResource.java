// Stand-in for the platform's URL resource (com.garnolor.dqc.commons.url.UrlResource).
package com.garnolor.dqc.commons.url;

import java.net.PasswordAuthentication;

/**
 * URL resource with optional basic authentication; a null user means no authentication, a null
 * password an empty one.
 */
public class UrlResource implements IUrlResource {

	private final String url;
	private final PasswordAuthentication auth;

	public UrlResource(String url, String user, String password) {
		this.url = url;
		this.auth = user == null ? null : new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Object getAuthConfig() {
		return auth;
	}
}
