package com.appsflyer;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.internal.AttributionLookup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Deep link attribution: a link handed in is looked up on the lookup server, and the merged data
 * reaches the registered listener.
 */
public class AppsFlyerLibCore {
	/**
	 * The single registered listener; while it is null, received data and failures reach no one.
	 */
	static AttributionListener г;
	private static String lookupServer;

	public static void registerAttributionListener(AttributionListener listener) {
		г = listener;
	}

	/**
	 * Read when handleDeepLink starts a lookup, so a change affects only links handled afterwards.
	 */
	public static void setLookupServer(String serverUrl) {
		lookupServer = serverUrl;
	}

	/**
	 * Starts the lookup on a background thread; the data starts with the link and its query
	 * parameters.
	 */
	public static void handleDeepLink(Context context, Uri link) {
		Map<String, String> attributionData = new HashMap<>();
		attributionData.put("link", link.toString());
		// A query parameter named link replaces the link entry; a repeated name keeps only its
		// first value.
		for (String name : link.getQueryParameterNames()) {
			attributionData.put(name, link.getQueryParameter(name));
		}
		// The context is held weakly so the lookup does not keep it alive; once it is collected,
		// nothing is stored.
		new Thread(new AttributionLookup(lookupServer, link.toString(),
				new DeepLinkAttributionCallback(attributionData, new WeakReference<>(context)))).start();
	}

	static void notifyAttributionReceived(Map<String, String> attributionData) {
		if (г != null) {
			г.onAttributionReceived(attributionData);
		}
	}

	/**
	 * apply() writes to disk in the background, but readers of the same preferences see the value
	 * at once.
	 */
	static void savePreference(Context context, String key, String value) {
		context.getSharedPreferences("com.appsflyer", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
