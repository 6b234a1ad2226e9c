/*
 * Builds a custom-typed event with a caller-given duration; value is the reason, so it is empty,
 * never null, by default.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import org.json.JSONObject

internal class CustomEvent(
    eventName: String,
    duration: Long,
    props: JSONObject?,
    reason: String = ""
) : BaseEvent(name = eventName, properties = props) {

    init {
        type = "custom"
        this.duration = duration
        this.value = reason
    }
}
