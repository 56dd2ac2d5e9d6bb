/*
 * Fetches a JSON catalog of applications from a remote service and indexes it by application id.
 * The constructor sends one GET to the resource URL plus SERVLET_PATH, buffers the whole body, and
 * parses it with JsonBridge. It expects an object whose "applications" member is a list of
 * objects, and turns each one into an AppInfo whose service locations are resolved against the
 * same base URL. Transport, parse and shape failures all surface as MetadataException, so a
 * constructed instance always holds the full index.
 */
package com.garnolor.epp.internal;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.dqc.io.http.HttpClientException;
import com.garnolor.dqc.io.http.HttpClientRequest;
import com.garnolor.dqc.io.http.HttpClientResponse;
import com.garnolor.dqc.io.http.RequestTimeoutException;
import com.garnolor.epp.internal.importer.JsonBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteAppMetadata {

	public static String APPID_DQIT = "com.garnolor.dqit";

	/**
	 * Keyed by each application's "id". A later entry with the same id replaces an earlier one.
	 */
	private final Map<String, AppInfo> apps;
	private static final String SERVLET_PATH = "remote/?format=json";

	public RemoteAppMetadata(IUrlResource urlResource) throws MetadataException {
		apps = loadAppInfo(urlResource);
	}

	private Map<String, AppInfo> loadAppInfo(IUrlResource urlResource) throws MetadataException {
		byte[] responseBytes = getRawResponse(urlResource);

		Map<String, Object> resp;
		try {
			// The cast assumes a top-level JSON object. A top-level value that is not a map raises
			// ClassCastException, which the catch below handles the same way as a parse error.
			resp = (Map<String, Object>) JsonBridge.parse(new ByteArrayInputStream(responseBytes));
		} catch (Throwable e) {
			throw new MetadataException("Failed to to connect to the service.\nUnable to parse server response:\n" + toUtf8String(responseBytes));
		}

		Object appsObject = resp.get("applications");
		if (!(appsObject instanceof List)) {
			throw new MetadataException("Failed to to connect to the service.\nServer returned an unexpected response:\n" + toUtf8String(responseBytes));
		}

		Map<String, AppInfo> ret = new HashMap<String, AppInfo>();
		for (Object o : (List<Object>) appsObject) {
			if (!(o instanceof Map)) {
				throw new MetadataException("Failed to to connect to the service.\nServer returned an unexpected response:\n" + toUtf8String(responseBytes));
			}
			AppInfo ai = new AppInfo((Map<String, Object>) o, getAppUrl(urlResource));
			ret.put(ai.getId(), ai);
		}
		return ret;
	}

	private String getAppUrl(IUrlResource urlResource) {
		String appUrl = urlResource.getUrl();
		if (!appUrl.endsWith("/")) {
			appUrl += "/";
		}
		return appUrl;
	}

	private byte[] getRawResponse(IUrlResource urlResource) throws MetadataException {
		String url = getAppUrl(urlResource) + RemoteAppMetadata.SERVLET_PATH;
		CommonHttpClient client = new CommonHttpClient();
		try {
			client.configureFromResource(urlResource);

			HttpClientRequest request = client.createGetRequest(url);
			HttpClientResponse response = client.makeRequest(request);

			// The body is held fully in memory so that the same bytes can be echoed as UTF-8 text
			// in any parse or shape error.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream is = response.getContentAsStream();
			try {
				FsUtil.copy(is, out);
			} finally {
				is.close();
			}

			return out.toByteArray();
		} catch (IOException e) {
			throw new MetadataException("Failed to to connect to the service: " + e.toString());
		} catch (HttpClientException e) {
			throw new MetadataException(e.toString());
		} catch (RequestTimeoutException e) {
			throw new MetadataException("Cannot open URL " + url + "\n" + e.toString());
		} finally {
			// Runs on success and on every failure path, so the client is always released.
			client.dispose();
		}
	}

	private String toUtf8String(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF8 is not supported");
		}
	}

	public AppInfo getAppInfo(String appId) {
		return apps.get(appId);
	}

	public static class AppInfo {

		private final String id;
		private final String name;
		private final VersionInfo version;
		private final Map<String, String> services = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		private AppInfo(Map<String, Object> appData, String urlPrefix) {
			this.id = (String) appData.get("id");
			this.name = (String) appData.get("name");
			String versionString = (String) appData.get("version");
			this.version = new VersionInfo(versionString);

			// Each service entry must be a map; its "id" becomes the key, and the value is the
			// base URL joined with its "location".
			List<Object> serviceList = (List<Object>) appData.get("services");
			for (Object o : serviceList) {
				Map<String, Object> detail = (Map<String, Object>) o;
				String suffix = (String) detail.get("location");
				if (suffix != null && suffix.startsWith("/")) {
					suffix = suffix.substring(1);
				}
				services.put((String) detail.get("id"), urlPrefix + suffix);
			}
		}

		/**
		 * @return URL of the given service, or null if the application has no such service.
		 */
		public String getServiceUrl(String service) {
			return services.get(service);
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public VersionInfo getVersion() {
			return version;
		}
	}

}
