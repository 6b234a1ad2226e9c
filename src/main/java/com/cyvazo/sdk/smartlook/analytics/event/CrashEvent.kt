/*
 * Builds an unnamed, error-typed event whose value holds the given crash stack trace.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import org.json.JSONObject

internal class CrashEvent(crashStackTrace: String, properties: JSONObject?) :
    BaseEvent(name = "", properties = properties) {

    init {
        type = "error"
        value = crashStackTrace
    }
}
