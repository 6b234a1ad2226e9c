/*
 * Stand-in for the attribution lookup server, on the JDK's own HTTP server: it answers a link's
 * attribution data from a links file, and 404 with a text for a link it doesn't know.
 *
 *   java stubs/AttributionServer.java PORT stubs/links.txt
 *
 * GET /attribution?link=L   {"key": "value", ...}
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class AttributionServer {
	private final HttpServer server;
	// link -> its attribution data as a JSON object
	private final Map<String, String> links = new HashMap<>();

	/** Each line of the links file: a link, then its data as key=value pairs; # starts a comment. */
	public AttributionServer(int port, Path linksFile) throws IOException {
		for (String line : Files.readAllLines(linksFile)) {
			String[] parts = line.trim().split("\\s+");
			if (parts[0].isEmpty() || parts[0].startsWith("#")) {
				continue;
			}
			StringBuilder json = new StringBuilder("{");
			for (int i = 1; i < parts.length; i++) {
				String[] pair = parts[i].split("=", 2);
				json.append(i > 1 ? "," : "").append(quote(pair[0])).append(":").append(quote(pair.length > 1 ? pair[1] : ""));
			}
			links.put(parts[0], json.append("}").toString());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/attribution", this::attribution);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AttributionServer server = new AttributionServer(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Attribution lookup stand-in on http://localhost:" + server.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void attribution(HttpExchange exchange) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		String link = raw != null && raw.startsWith("link=")
				? URLDecoder.decode(raw.substring("link=".length()), StandardCharsets.UTF_8) : "";
		String data = links.get(link);
		byte[] body = (data != null ? data : "unknown link: " + link).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(data != null ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
