/*
 * Contract for hooking a window: install connects a touch listener, which gets down, up, move and
 * cancel phases, and an attach listener, which gets window attach and detach.
 */
package com.cyvazo.sdk.smartlook.analytics.session.instrumentation

import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.session.model.TouchEvent

abstract class CallbackInstrumentation {

    abstract fun install(touchListener: TouchListener, attachListener: WindowAttachListener): Int

    interface TouchListener {
        fun onDown(touchEvent: TouchEvent)
        fun onUp(touchEvent: TouchEvent)
        fun onMove(touchEvent: TouchEvent)
        fun onCancel(touchEvent: TouchEvent)
    }

    interface WindowAttachListener {
        fun onWindowAttached(window: Window)
        fun onWindowDetached(window: Window)
    }
}
