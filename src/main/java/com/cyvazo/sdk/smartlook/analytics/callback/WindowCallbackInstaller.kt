/*
 * Puts a TouchTrackingCallback in front of a window's current callback, so that the window's
 * events reach the listeners first.
 */
package com.cyvazo.sdk.smartlook.analytics.callback

import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.session.instrumentation.CallbackInstrumentation
import java.lang.ref.WeakReference

internal class WindowCallbackInstaller(private val window: Window) : CallbackInstrumentation() {
    override fun install(
        touchListener: TouchListener,
        attachListener: WindowAttachListener
    ): Int {
        val localCallback = window.callback

        // Returns 0 after wrapping. Returns 1, leaving the window untouched, when the current
        // callback is already a TouchTrackingCallback, so a repeated install on an unchanged
        // window adds no second wrapper.
        return if (localCallback !is TouchTrackingCallback) {
            val windowRef = WeakReference(window)
            window.callback = TouchTrackingCallback(
                localCallback,
                touchListener,
                attachListener,
                windowRef
            )
            0
        } else {
            1
        }
    }
}
