/*
 * Turns an intercepted network call into a request-typed event, with the status code as value, the
 * URL as screenName and the call's own duration.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedEvent
import org.json.JSONObject

internal class RequestEvent(interceptedEvent: InterceptedEvent, properties: JSONObject?) : BaseEvent(name = "request", properties = properties) {

    init {
        type = "request"
        value = interceptedEvent.statusCode().toString()
        // Replaces the base time with the call's start relative to session start; here a zero
        // session start is not treated specially.
        time = interceptedEvent.startTime() - DIBusiness.sessionHandler().sessionStartTime()
        duration = interceptedEvent.duration()
        screenName = interceptedEvent.url()
    }
}
