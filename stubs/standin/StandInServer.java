package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the servers the app calls (weather, mirrors, AQI page, version
 * file, bug report), which cannot be had: reached through the JVM proxy
 * setting, it answers from files in a data folder, <data>/<host>/<key>, where
 * key is the cityno= or city= query parameter, else the last path segment,
 * tried as is and with .json, .html and .htm. JDK only, no Android classes.
 */
public final class StandInServer {
	private static final String REPORT_HOST = "report.example";
	private static final String[] SUFFIXES = { "", ".json", ".html", ".htm" };

	private StandInServer() {
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) and returns it. */
	public static HttpServer start(int port, File dataDir) throws IOException {
		final File root = dataDir.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange, root);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return server;
	}

	/** Usage: StandInServer DATA_DIR [PORT] */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StandInServer DATA_DIR [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = start(port, new File(args[0]));
		System.out.println("stand-in: listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, File root) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "";
			}
			int colon = host.indexOf(':');
			if (colon >= 0) {
				host = host.substring(0, colon);
			}
		}
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		String query = uri.getRawQuery();
		System.out.println("stand-in: " + exchange.getRequestMethod() + " " + host + path
				+ (query == null ? "" : "?" + query));

		if (REPORT_HOST.equals(host)) {
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String key = param(query, "cityno");
		if (key == null) {
			key = param(query, "city");
		}
		if (key == null) {
			String decoded = uri.getPath() == null ? "" : uri.getPath();
			key = decoded.substring(decoded.lastIndexOf('/') + 1);
		}
		File file = find(root, host, key);
		if (file == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".json") ? "application/json"
				: name.endsWith(".html") || name.endsWith(".htm") ? "text/html" : "text/plain";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** The file for host and key inside root, or null (also when it would leave root). */
	private static File find(File root, String host, String key) throws IOException {
		if (host.isEmpty() || key.isEmpty()) {
			return null;
		}
		for (String suffix : SUFFIXES) {
			File file = new File(new File(root, host), key + suffix).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath() + File.separator)) {
				return null;
			}
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private static String param(String rawQuery, String name) {
		if (rawQuery == null) {
			return null;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
