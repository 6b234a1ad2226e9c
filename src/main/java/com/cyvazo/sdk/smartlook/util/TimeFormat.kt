package com.cyvazo.sdk.smartlook.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds a new formatter on every call, since SimpleDateFormat is not thread-safe.
 */
object TimeFormat {
    /**
     * Epoch milliseconds as an ISO-8601 UTC date-time, e.g. 0 gives 1970-01-01T00:00:00.000Z.
     */
    fun format(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The literal Z in the pattern is correct only because the time zone is set to UTC
            // here.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))
}
