/*
 * Adapts the servlet API to the end points' own request and response types. Each GET or POST wraps
 * the container's objects in thin adapters and passes them to the handler given for that method.
 * Checked exceptions other than IOException and ServletException are wrapped in a
 * ServletException, so the container sees only what doGet and doPost may throw. The adapters keep
 * nothing but the wrapped object and are made anew for each call.
 */
package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.io.commons.FsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves an end point over the servlet API: GET and POST go to the end point's handlers, with the
 * request and the response adapted to {@link IEppCoreRequest} and {@link IEppCoreResponse}.
 */
public class EppCoreServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** One method of an end point, e.g. {@code endPoint::doGet}. */
	public interface Handler {
		void handle(IEppCoreRequest req, IEppCoreResponse resp) throws Exception;
	}

	/**
	 * Transient because handlers, often method references, are not serializable; a deserialized
	 * servlet would have both fields null.
	 */
	private final transient Handler get;
	private final transient Handler post;

	public EppCoreServlet(Handler get, Handler post) {
		this.get = get;
		this.post = post;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle(get, req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle(post, req, resp);
	}

	/**
	 * Shared by doGet and doPost, which differ only in the handler they pass.
	 */
	private void handle(Handler handler, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			handler.handle(new Request(req), new Response(resp));
		} catch (IOException | ServletException | RuntimeException e) {
			// Exceptions the servlet signature already allows, and unchecked ones, pass through
			// unchanged so the container sees their own type; only the remaining checked
			// exceptions are wrapped.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * A servlet request. The path info is the last segment of the path below the servlet's
	 * mapping ("/status", "/local", "/remote"), anything else is UNKNOWN. The user is the one the
	 * container authenticated, or else the name of the request's Basic authorization (its password
	 * is not checked here).
	 */
	private static class Request implements IEppCoreRequest {
		private final HttpServletRequest req;

		Request(HttpServletRequest req) {
			this.req = req;
		}

		@Override
		public CharSequence getServletPath() {
			// The full prefix under which the end point is reached, e.g. context path /app and
			// servlet path /remote/exporter give /app/remote/exporter.
			return req.getContextPath() + req.getServletPath();
		}

		@Override
		public PathInfoType getPathInfo() {
			// A null path info, as for a request exactly at the mapping, becomes the empty string,
			// which maps to UNKNOWN below.
			String info = req.getPathInfo() == null ? "" : req.getPathInfo();
			try {
				// Takes the text after the last slash and upper-cases it with the root locale so
				// the lookup doesn't depend on the server's locale: "/x/remote" gives REMOTE.
				// valueOf throws IllegalArgumentException for any other name, the empty one
				// included, and the catch turns that into UNKNOWN.
				return PathInfoType.valueOf(info.substring(info.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				return PathInfoType.UNKNOWN;
			}
		}

		@Override
		public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
			req.setCharacterEncoding(encoding);
		}

		@Override
		public boolean isLocalHostRequest() {
			try {
				return InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress();
			} catch (UnknownHostException e) {
				return false;
			}
		}

		@Override
		public String getRemoteAddr() {
			return req.getRemoteAddr();
		}

		@Override
		public String getParameter(String name) {
			return req.getParameter(name);
		}

		@Override
		public String getUserName() {
			String auth = req.getHeader("Authorization");
			// The container's user wins whenever there is one; without it, a missing header or one
			// whose first six characters are not "Basic " (compared case-insensitively) also
			// returns getRemoteUser, which is then null.
			if (req.getRemoteUser() != null || auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
				return req.getRemoteUser();
			}
			// The text after "Basic " is Base64 of "name:password" in UTF-8; e.g. credentials
			// "bob:pw" give "bob", and text without a colon is taken whole as the name.
			String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			return colon < 0 ? credentials : credentials.substring(0, colon);
		}

		@Override
		public String getContentType() {
			return req.getContentType();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return req.getInputStream();
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return req.getParameterMap();
		}

		@Override
		public String getContextPath() {
			return req.getContextPath();
		}
	}

	private static class Response implements IEppCoreResponse {
		private final HttpServletResponse resp;

		Response(HttpServletResponse resp) {
			this.resp = resp;
		}

		@Override
		public void setContentType(String type) {
			resp.setContentType(type);
		}

		@Override
		public void disableCache() {
			// Sets both the HTTP/1.1 and the HTTP/1.0 headers, plus an Expires date of 0, the
			// epoch and so already past, so neither clients nor proxies reuse the reply.
			resp.setHeader("Cache-Control", "no-cache, no-store");
			resp.setHeader("Pragma", "no-cache");
			resp.setDateHeader("Expires", 0);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return resp.getOutputStream();
		}

		@Override
		public void safeClose() throws IOException {
			// Closes the same stream that getOutputStream returns, since a servlet response has
			// one output stream.
			FsUtil.safeClose(resp.getOutputStream());
		}
	}
}
