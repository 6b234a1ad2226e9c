/*
 * Runs one blocking HTTP GET per instance and is meant for a background thread, as handleDeepLink
 * starts it. Server, link and callback are fixed at construction. The request URL is server plus
 * /attribution, with the UTF-8 encoded link as its query.
 */
package com.appsflyer.internal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Looks up a link's attribution data on the lookup server: the key/value pairs it returns reach
 * ɩ, and any failure reaches ı with a text saying what failed.
 */
public final class AttributionLookup implements Runnable {
	public interface Callback {
		void ɩ(Map<String, String> attrData);

		void ı(String data);
	}

	private final String server;
	private final String link;
	private final Callback callback;

	public AttributionLookup(String server, String link, Callback callback) {
		this.server = server;
		this.link = link;
		this.callback = callback;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(server + "/attribution?link="
					+ URLEncoder.encode(link, "UTF-8")).openConnection();
			int status = connection.getResponseCode();
			// Any 2xx code counts as success: 204/100 is 2, while 404/100 is 4 and a -1 code gives
			// 0, and both of those are failures.
			boolean success = status / 100 == 2;
			InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
			// The error stream can be null. The \A delimiter makes next() return the whole stream
			// as one token, so a missing body and an empty body both end up as an empty body.
			Scanner scanner = stream == null ? null : new Scanner(stream, "UTF-8").useDelimiter("\\A");
			String body = scanner != null && scanner.hasNext() ? scanner.next() : "";
			if (!success) {
				callback.ı("HTTP " + status + ": " + body);
				return;
			}
			// A success with an empty or non-JSON body throws here, and the exception text is
			// passed to ı.
			JSONObject json = new JSONObject(body);
			Map<String, String> attrData = new HashMap<>();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// optString stores each value as text, so a number such as 42 is stored as "42".
				attrData.put(key, json.optString(key));
			}
			callback.ɩ(attrData);
		} catch (Exception e) {
			callback.ı(e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
