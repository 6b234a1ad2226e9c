/*
 * Writes a debug log line under tag, prefixed by the aspect in brackets.
 */
package com.cyvazo.sdk.smartlook.util

import android.util.Log

object DebugLog {
    fun debug(logAspect: Int, tag: String, message: String) {
        Log.d(tag, "[$logAspect] $message")
    }
}
