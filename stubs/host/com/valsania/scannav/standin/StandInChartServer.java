// Stand-in (host side, tests and launcher only) for the online chart pack server: see the class comment.
package com.valsania.scannav.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the online chart pack server (the pack catalogue and the chart file downloads at
 * /PacksRaster/DLPacks-ANV.php), on the loopback interface only.
 * <p>
 * It serves what a folder holds: each subfolder is a pack (its name is the pack id) and each
 * *.snmap file in it a chart, listed with its real size, MD5 and time. Optional files: in a pack
 * folder, pack.properties (title, subtitle, version, edition, isavailable, isuptodate) and
 * legalNotice*.txt (sent as the pack's legal notices); at the top, err.txt and msg.txt (sent as
 * the catalogue's &lt;err&gt; and &lt;msg&gt;).
 * <ul>
 * <li>?PROTOCOL=XML&amp;... answers the catalogue XML, built from the folder at each request;</li>
 * <li>?DL=&lt;pack&gt;&amp;SC=&lt;file&gt;&amp;... answers the bytes of that chart, 404 if absent.</li>
 * </ul>
 * The app reaches it through the preferences pref_packlistserver and pref_chartserver set to
 * {@link #getBaseUrl()}. Run alone: java ... StandInChartServer &lt;folder&gt; [port].
 */
public class StandInChartServer implements Closeable {
	private final HttpServer server;
	private final File packsDir;

	public StandInChartServer(File packsDir) throws IOException {
		this(packsDir, 0);
	}

	public StandInChartServer(File packsDir, int port) throws IOException {
		this.packsDir = packsDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/PacksRaster/DLPacks-ANV.php", this::handle);
		server.start();
	}

	/** The value for pref_packlistserver and pref_chartserver, e.g. http://127.0.0.1:41234 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			if ("XML".equals(q.get("PROTOCOL"))) {
				send(ex, 200, "text/xml; charset=utf-8", catalogue().getBytes(StandardCharsets.UTF_8));
				return;
			}
			String pack = q.get("DL"), name = q.get("SC");
			File file = pack == null || name == null || !isPlainName(pack) || !isPlainName(name) ? null
					: new File(new File(packsDir, pack), name);
			if (file == null || !file.isFile())
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} finally {
			ex.close();
		}
	}

	private static boolean isPlainName(String s) {
		return !s.isEmpty() && !s.contains("/") && !s.contains("\\") && !s.equals(".") && !s.equals("..");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
				m.put(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** The catalogue of the packs the folder holds now. */
	String catalogue() throws IOException {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<packs>\n");
		for (String top : new String[] { "err", "msg" }) {
			File f = new File(packsDir, top + ".txt");
			if (f.isFile())
				x.append('<').append(top).append('>').append(esc(read(f))).append("</").append(top).append(">\n");
		}
		File[] dirs = packsDir.listFiles(File::isDirectory);
		Arrays.sort(dirs == null ? new File[0] : dirs);
		for (File dir : dirs == null ? new File[0] : dirs) {
			Properties p = new Properties();
			File pf = new File(dir, "pack.properties");
			if (pf.isFile())
				try (java.io.Reader r = Files.newBufferedReader(pf.toPath(), StandardCharsets.UTF_8)) {
					p.load(r);
				}
			String id = dir.getName();
			x.append("<pack id=\"").append(esc(id)).append("\">\n");
			x.append(" <name>").append(esc(id)).append("</name>\n");
			for (String[] tag : new String[][] { { "title", id }, { "subtitle", "" }, { "version", "1" },
					{ "edition", "1" }, { "isavailable", "true" }, { "isuptodate", "true" } })
				x.append(" <").append(tag[0]).append('>').append(esc(p.getProperty(tag[0], tag[1])))
						.append("</").append(tag[0]).append(">\n");
			x.append(" <charts>\n");
			File[] charts = dir.listFiles((d, n) -> n.endsWith(".snmap"));
			Arrays.sort(charts);
			for (File c : charts)
				x.append("  <chart fname=\"").append(esc(c.getName())).append("\" md5=\"").append(md5(c))
						.append("\" fsize=\"").append(c.length()).append("\" mtime=\"")
						.append(c.lastModified() / 1000).append("\"/>\n");
			x.append(" </charts>\n");
			File[] notices = dir.listFiles((d, n) -> n.regionMatches(true, 0, "legalNotice", 0, 11));
			Arrays.sort(notices);
			if (notices.length > 0) {
				x.append(" <meta>\n");
				for (File n : notices)
					x.append("  <file fname=\"").append(esc(n.getName())).append("\">").append(esc(read(n)))
							.append("</file>\n");
				x.append(" </meta>\n");
			}
			x.append("</pack>\n");
		}
		return x.append("</packs>\n").toString();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(File f) throws IOException {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
			StringBuilder s = new StringBuilder();
			for (byte b : d)
				s.append(String.format("%02x", b));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** Serves the given folder until the process is stopped: args are the folder and the port (0 = any). */
	public static void main(String[] args) throws Exception {
		StandInChartServer s = new StandInChartServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Chart pack stand-in server for " + args[0] + " at " + s.getBaseUrl());
		Thread.currentThread().join();
	}
}
