// Stand-in for the configured maker of sign-in clients (com.garnolor.lib.authclient.core.IAuthManagerFactory).
package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.exceptions.AuthException;

import java.io.File;
import java.util.function.Function;

/**
 * A bean of the application's configuration that makes the IAuthManager.
 */
public interface IAuthManagerFactory {

	/**
	 * @param fileResolver turns a configured path into a file (relative to the configuration)
	 * @param secretDecryptor turns a configured secret into plain text
	 */
	IAuthManager createManager(Function<String, File> fileResolver, Function<String, String> secretDecryptor) throws AuthException;
}
