// Stand-in (host side, tests and launcher only) for the licence registration server, which always refuses: see the class comment.
package com.valsania.scannav.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the online licence registration server (/RegisterAN/genlic_user.php), on the
 * loopback interface only. It always refuses: it reads the request the app sends (the query with
 * app, productid, longkey and lhwid, and the body with the form and the device configuration) and
 * answers, as text sections, an #err section that says why no licence is given. It never sends a
 * #lic section. The app reaches it through the preference pref_licenceserver set to
 * {@link #getBaseUrl()}.
 */
public class LicenceServer implements Closeable {
	private static final String[] REQUIRED = { "app", "productid", "longkey", "lhwid" };

	private final HttpServer server;
	private volatile String lastQuery;
	private volatile String lastBody;

	public LicenceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/RegisterAN/genlic_user.php", this::handle);
		server.start();
	}

	/** The value for pref_licenceserver, e.g. http://127.0.0.1:41234 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The decoded query of the last request, or null before the first. */
	public String getLastQuery() {
		return lastQuery;
	}

	/** The body of the last request, or null before the first. */
	public String getLastBody() {
		return lastBody;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String query = ex.getRequestURI().getRawQuery();
			lastQuery = query == null ? "" : URLDecoder.decode(query, "ISO-8859-1");
			lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = new LinkedHashMap<String, String>();
			for (String pair : (query == null ? "" : query).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
			String reason = null;
			for (String key : REQUIRED) {
				if (q.get(key) == null || q.get(key).isEmpty())
					reason = reason == null ? "Incomplete request, missing: " + key : reason + ", " + key;
			}
			if (reason == null)
				reason = "Licence refused: no licence is registered for product '" + q.get("productid")
						+ "' on device " + q.get("lhwid");
			byte[] answer = ("#err\n" + reason + "\n#end\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		} finally {
			ex.close();
		}
	}
}
