package com.cyvazo.sdk.smartlook.analytics.session.instrumentation

import android.view.MotionEvent
import com.cyvazo.sdk.smartlook.analytics.session.model.TouchEvent

/**
 * Sorts raw MotionEvents into four record calls; any other action, such as hover, is dropped.
 */
abstract class CallbackBase {

    /**
     * Hands the touch on by its masked action; a pointer down or up counts as a down or up.
     */
    fun recordTouchEvent(event: MotionEvent) {
        // Coordinates are those of pointer index 0, even when another finger goes down or up.
        val touchEvent = TouchEvent(event.x, event.y, event.eventTime)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> recordDown(touchEvent)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> recordUp(touchEvent)
            MotionEvent.ACTION_MOVE -> recordMove(touchEvent)
            MotionEvent.ACTION_CANCEL -> recordCancel(touchEvent)
        }
    }

    abstract fun recordDown(touchEvent: TouchEvent)

    abstract fun recordUp(touchEvent: TouchEvent)

    abstract fun recordMove(touchEvent: TouchEvent)

    abstract fun recordCancel(touchEvent: TouchEvent)
}
