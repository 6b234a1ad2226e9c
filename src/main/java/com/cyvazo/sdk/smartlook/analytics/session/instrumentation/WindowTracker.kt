/*
 * A press is held in down from onDown until onUp, and is dropped by a cancel or by moving past the
 * touch slop. Only a press still held at onUp becomes a click. The click goes to the topmost
 * visible clickable view under the up point, with the press length as its duration. Attach and
 * detach share attachedAt and screenKey, so a window's start and exit events carry the same key.
 */
package com.cyvazo.sdk.smartlook.analytics.session.instrumentation

import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.event.BaseEvent
import com.cyvazo.sdk.smartlook.analytics.session.model.SelectorInfo
import com.cyvazo.sdk.smartlook.analytics.session.model.TouchEvent
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer
import com.cyvazo.sdk.smartlook.util.IdGenerator

/**
 * Turns one activity window's attach and detach into screen events, and its taps on clickable
 * views into click events.
 */
internal class WindowTracker(
    private val window: Window,
    private val activityName: String
) : CallbackInstrumentation.TouchListener, CallbackInstrumentation.WindowAttachListener {

    /**
     * One key per tracker, which pairs this window's start event with its exit event.
     */
    private val screenKey = IdGenerator.generateId()
    private val touchSlop = ViewConfiguration.get(window.context).scaledTouchSlop
    private var attachedAt = 0L
    private var down: TouchEvent? = null

    override fun onWindowAttached(window: Window) {
        attachedAt = System.currentTimeMillis()
        tracker().trackViewEvent(activityName, screenKey, BaseEvent.UNSET_DURATION, "activity", "start")
    }

    override fun onWindowDetached(window: Window) {
        // For example, attached at 1000 and detached at 2500 reports 1500 ms.
        val shown = System.currentTimeMillis() - attachedAt
        tracker().trackViewEvent(activityName, screenKey, shown, "activity", "exit")
    }

    override fun onDown(touchEvent: TouchEvent) {
        down = touchEvent
    }

    override fun onMove(touchEvent: TouchEvent) {
        val start = down ?: return
        // With a slop of 8 px, a move of (6, 6) is 8.49 away and drops the press, while a distance
        // of exactly 8 keeps it.
        if (Math.hypot((touchEvent.x - start.x).toDouble(), (touchEvent.y - start.y).toDouble()) > touchSlop) {
            down = null
        }
    }

    override fun onCancel(touchEvent: TouchEvent) {
        down = null
    }

    override fun onUp(touchEvent: TouchEvent) {
        val start = down ?: return
        down = null
        val view = findClickable(window.decorView, touchEvent.x, touchEvent.y) ?: return
        // getResourceName throws for views without a resource id, and those views get an empty
        // selector name.
        val selectorName = runCatching { view.resources.getResourceName(view.id) }.getOrDefault("")
        tracker().trackViewState("click", SelectorInfo(IdGenerator.generateId(), activityName,
            view.javaClass.simpleName, touchEvent.time - start.time, selectorName))
    }

    // The topmost visible clickable view under the point, in window coordinates.
    private fun findClickable(view: View, x: Float, y: Float): View? {
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        if (view.visibility != View.VISIBLE || x < location[0] || y < location[1] ||
            x >= location[0] + view.width || y >= location[1] + view.height) return null
        if (view is ViewGroup) {
            // Children are tried last first, since later children draw on top. A clickable
            // descendant is preferred over its clickable parent.
            for (i in view.childCount - 1 downTo 0) findClickable(view.getChildAt(i), x, y)?.let { return it }
        }
        return view.takeIf { it.isClickable }
    }

    private fun tracker() = DependencyContainer.getEventTracker()
}
