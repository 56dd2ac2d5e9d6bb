/*
 * Builds a readable diagnostic for a failed HttpURLConnection. The URL comes first, then the
 * response code when it is positive, then the server's error body decoded as UTF-8 when it is
 * non-empty. Failures while reading either part are ignored. The exception's own text is added
 * only when neither detail could be obtained.
 */
package com.garnolor.epp.internal;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class RequestUtil {

	public static String getErrorDetails(HttpURLConnection conn, IOException e) {
		String ret = "";
		try {
			int code = conn.getResponseCode();
			if (code > 0) {
				ret += "\nResponse code: " + code;
			}
		} catch (Throwable t) {
			// ignore
		}
		InputStream is = null;
		try {
			is = conn.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FsUtil.copy(is, baos);
			if (baos.size() > 0) {
				ret += "\nServer response:\n" + StringUtil.fromUtf8Data(baos.toByteArray());
			}
		} catch (Throwable t) {
			// ignore
		} finally {
			FsUtil.safeClose(is);
		}
		if (ret.length() == 0) {
			ret += "\nException: " + e.toString();
		}
		return "\nURL: " + conn.getURL().toString() + ret;
	}

}
