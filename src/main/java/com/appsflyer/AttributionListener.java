package com.appsflyer;

import java.util.Map;

/**
 * Receives the attribution data of a deep link, or the text of a failed lookup.
 */
public interface AttributionListener {
	/**
	 * Called on the lookup thread, not on the main thread.
	 */
	void onAttributionReceived(Map<String, String> attributionData);

	/**
	 * Gets the failure text, e.g. "HTTP 404: " followed by the reply body.
	 */
	void onAttributionFailure(String error);
}
