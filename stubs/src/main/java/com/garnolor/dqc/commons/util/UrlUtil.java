// Stand-in for the platform's URL helpers (com.garnolor.dqc.commons.util.UrlUtil).
package com.garnolor.dqc.commons.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL helpers.
 */
public class UrlUtil {

	/**
	 * The URL of the trimmed text, with "." and ".." path segments resolved where the text is also
	 * a valid URI.
	 */
	public static URL normalize(String url) throws MalformedURLException {
		URL u = new URL(url.trim());
		try {
			return u.toURI().normalize().toURL();
		} catch (URISyntaxException e) {
			return u;
		}
	}
}
