package com.cyvazo.sdk.smartlook.interceptors.model

import com.cyvazo.sdk.smartlook.interceptors.headers.AbstractHeaders
import com.cyvazo.sdk.smartlook.json.JsonConvertible
import org.json.JSONObject

/**
 * One intercepted HTTP exchange: its headers (group 0 the request's, group 1 the response's), and
 * when it started and how long it took, in milliseconds.
 */
class InterceptedEvent(
    private val headers: AbstractHeaders,
    private val requestStart: Long,
    private val requestDuration: Long
) : JsonConvertible {

    fun statusCode(): Int = headers.statusCode

    fun url(): String = headers.url

    fun startTime(): Long = requestStart

    fun duration(): Long = requestDuration

    /**
     * Only the headers go into the JSON; status, URL and times are read through the accessors.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("requestHeaders", headersJson(REQUEST_HEADERS))
        .put("responseHeaders", headersJson(RESPONSE_HEADERS))

    // A repeated name gathers its values in an array.
    private fun headersJson(group: Int) = JSONObject().apply {
        // accumulate turns a repeated name into an array, e.g. two Set-Cookie values give
        // ["a","b"].
        headers.getHeaders(group).forEach { accumulate(it.name, it.value) }
    }

    /**
     * Group indexes passed to getHeaders.
     */
    companion object {
        const val REQUEST_HEADERS = 0
        const val RESPONSE_HEADERS = 1
    }
}
