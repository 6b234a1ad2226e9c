package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.AttributionLookup;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callback for an attribution lookup: on success it merges results into the shared map; on failure
 * it stores only the existing map and reports the data string.
 */
final class DeepLinkAttributionCallback implements AttributionLookup.Callback {
	/**
	 * Shared with the caller and changed in place; the listener receives this same map.
	 */
	private Map<String, String> attributionData;
	private WeakReference<Context> contextRef;

	DeepLinkAttributionCallback(Map<String, String> map, WeakReference<Context> reference) {
		this.attributionData = map;
		this.contextRef = reference;
	}

	/**
	 * Stores before notifying, so a listener that reads the preferences already sees the merged
	 * data.
	 */
	@Override
	public final void ɩ(Map<String, String> attrData) {
		// Incoming entries overwrite existing keys of the same name in attributionData.
		for (String key : attrData.keySet()) {
			this.attributionData.put(key, attrData.get(key));
		}
		storeDeeplinkAttribution(this.attributionData);
		AppsFlyerLibCore.notifyAttributionReceived(this.attributionData);
	}

	/**
	 * Stores the data without any lookup results, then reports data as the error text.
	 */
	@Override
	public final void ı(String data) {
		// With no г listener set, a failure stores nothing.
		if (AppsFlyerLibCore.г != null) {
			storeDeeplinkAttribution(this.attributionData);
			AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + data);
			AppsFlyerLibCore.г.onAttributionFailure(data);
		}
	}

	private void storeDeeplinkAttribution(Map<String, String> attributionData) {
		// Storing is skipped once the context has been collected.
		if (this.contextRef.get() != null) {
			// The whole map replaces any value stored earlier under deeplinkAttribution.
			AppsFlyerLibCore.savePreference(this.contextRef.get(), "deeplinkAttribution",
					new JSONObject(attributionData).toString());
		}
	}
}
