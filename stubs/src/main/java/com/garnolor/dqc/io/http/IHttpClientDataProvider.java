// Stand-in for the platform's streamed request body (com.garnolor.dqc.io.http.IHttpClientDataProvider).
package com.garnolor.dqc.io.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body straight to the connection; the body is sent chunked.
 */
public interface IHttpClientDataProvider {

	void saveData(OutputStream os) throws IOException;
}
