/*
 * Wraps a window's existing callback so that each touch is passed to a touch listener before the
 * window handles it, and window attach and detach are passed to an attach listener. All other
 * calls go through WindowCallbackWrapper to the wrapped callback unchanged.
 */
package com.cyvazo.sdk.smartlook.analytics.callback

import android.view.MotionEvent
import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.session.instrumentation.CallbackInstrumentation
import com.cyvazo.sdk.smartlook.analytics.session.model.TouchEvent
import java.lang.ref.WeakReference

internal class TouchTrackingCallback(
    callback: Window.Callback,
    private val touchListener: CallbackInstrumentation.TouchListener,
    private val attachListener: CallbackInstrumentation.WindowAttachListener,
    private val windowRef: WeakReference<Window>
) : WindowCallbackWrapper(callback) {

    /**
     * The touch is recorded before dispatching, so it is recorded once even when the wrapped
     * dispatch throws and is retried.
     */
    final override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        recordTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    final override fun onAttachedToWindow() {
        // The window is held weakly: once it has been collected, the listener is skipped but the
        // wrapped callback is still called.
        windowRef.get()?.let { attachListener.onWindowAttached(it) }
        super.onAttachedToWindow()
    }

    final override fun onDetachedFromWindow() {
        windowRef.get()?.let { attachListener.onWindowDetached(it) }
        super.onDetachedFromWindow()
    }

    /**
     * These overrides of CallbackBase hooks each pass one touch phase to the matching
     * touchListener method.
     */
    override fun recordDown(touchEvent: TouchEvent) {
        touchListener.onDown(touchEvent)
    }

    override fun recordUp(touchEvent: TouchEvent) {
        touchListener.onUp(touchEvent)
    }

    override fun recordMove(touchEvent: TouchEvent) {
        touchListener.onMove(touchEvent)
    }

    override fun recordCancel(touchEvent: TouchEvent) {
        touchListener.onCancel(touchEvent)
    }

}
