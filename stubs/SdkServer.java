/*
 * Stand-in for the SDK's server, on the JDK's own HTTP server: the check endpoint answers for the
 * API keys it was started with, and the events endpoint keeps and prints what the SDK uploads.
 *
 *   java stubs/SdkServer.java PORT API_KEY...
 *
 * GET  /check?apiKey=K                      the check reply (ok false for a key it doesn't know)
 * POST /events?session=S&record=R&final=F   a JSON array of events
 * GET  /events                              all received events: {"S": {"R": [...]}}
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class SdkServer {
	private final HttpServer server;
	private final Set<String> apiKeys;
	// session -> record -> the received event arrays, without their brackets
	private final Map<String, Map<String, List<String>>> received = new TreeMap<>();

	public SdkServer(int port, String... apiKeys) throws IOException {
		this.apiKeys = Set.of(apiKeys);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/check", this::check);
		server.createContext("/events", this::events);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SdkServer server = new SdkServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("SDK server stand-in on http://localhost:" + server.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** All received events as JSON: {"session": {"record": [event, ...]}}. */
	public synchronized String events() {
		StringBuilder json = new StringBuilder("{");
		received.forEach((session, records) -> {
			json.append(json.length() > 1 ? "," : "").append(quote(session)).append(":{");
			int start = json.length();
			records.forEach((record, arrays) -> json.append(json.length() > start ? "," : "")
					.append(quote(record)).append(":[").append(String.join(",", arrays)).append("]"));
			json.append("}");
		});
		return json.append("}").toString();
	}

	private void check(HttpExchange exchange) throws IOException {
		String apiKey = query(exchange).get("apiKey");
		if (apiKey == null || !apiKeys.contains(apiKey)) {
			reply(exchange, 200, "{\"ok\":false}");
			return;
		}
		String host = quote("http://" + exchange.getRequestHeaders().getFirst("Host"));
		reply(exchange, 200, "{\"ok\":true,\"vid\":" + quote(UUID.randomUUID().toString())
				+ ",\"recording\":{\"ok\":true,\"writerHost\":" + host + ",\"sensitive\":false}"
				+ ",\"analytics\":{\"ok\":true,\"writerHost\":" + host + "}"
				+ ",\"options\":{\"storeGroup\":\"standard\",\"mobileFramerate\":2,\"mobileBitrate\":100000,"
				+ "\"mobileTargetHeight\":720,\"maxRecordDuration\":600,\"mobileData\":true}"
				+ ",\"consent\":{\"ip\":true,\"api\":true,\"forms\":false}}");
	}

	private void events(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 200, events());
			return;
		}
		Map<String, String> query = query(exchange);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (query.get("session") == null || query.get("record") == null || !body.startsWith("[") || !body.endsWith("]")) {
			reply(exchange, 400, "session, record and a JSON array of events are needed");
			return;
		}
		System.out.println("events for session " + query.get("session") + ", record " + query.get("record") + ": " + body);
		String items = body.substring(1, body.length() - 1).trim();
		synchronized (this) {
			List<String> arrays = received.computeIfAbsent(query.get("session"), s -> new TreeMap<>())
					.computeIfAbsent(query.get("record"), r -> new ArrayList<>());
			if (!items.isEmpty()) {
				arrays.add(items);
			}
		}
		reply(exchange, 200, "{\"ok\":true}");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
