/*
 * Builds an error-typed event named ApplicationNotResponding whose value holds the given trace;
 * all other fields come from the base constructor.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import org.json.JSONObject

internal class AnrEvent(
    startTrace: String,
    properties: JSONObject?
) : BaseEvent(
    name = ANR_EVENT_NAME,
    properties = properties) {

    init {
        type = "error"
        value = startTrace
    }

    companion object {
        private const val ANR_EVENT_NAME = "ApplicationNotResponding"
    }
}
