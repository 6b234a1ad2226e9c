/*
 * Error and debug logging with an aspect number in brackets before each message. Exceptions keep
 * their stack trace, and logList fills the format with the joined list.
 */
package com.cyvazo.sdk.smartlook.util

import android.util.Log

object Logger {
    fun logException(logAspect: Int, tag: String, exception: Exception) {
        Log.e(tag, "[$logAspect] ${exception.message}", exception)
    }

    fun logList(logAspect: Int, tag: String, list: List<*>, format: String) {
        Log.d(tag, "[$logAspect] " + String.format(format, list.joinToString()))
    }
}
