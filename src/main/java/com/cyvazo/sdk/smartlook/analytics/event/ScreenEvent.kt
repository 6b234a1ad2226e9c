/*
 * Builds screen events from a caller-given id, type and duration, with time measured from session
 * start.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import org.json.JSONException
import org.json.JSONObject

internal class ScreenEvent(id: String, screenName: String, duration: Long, type: String, properties: JSONObject?)
    : BaseEvent(name = "Screen", properties = properties) {

    companion object{

        /**
         * Only "start" maps to "url"; any other state, including an empty string, gives
         * "url_exit".
         */
        fun viewStateToEventType(viewState: String) =
            if (viewState == "start") "url" else "url_exit"

        fun generateViewTypeJson(viewType: String) : JSONObject =
            JSONObject().apply {
                try {
                    put("type", viewType)
                } catch (e: JSONException){}
            }
    }

    init {
        this.type = type
        this.id = id
        this.screenName = screenName
        // Unlike the base, a zero session start is not special-cased, so time then equals the
        // current epoch milliseconds.
        this.time = (System.currentTimeMillis() - DIBusiness.sessionHandler().sessionStartTime())
        this.duration = duration
    }
}
