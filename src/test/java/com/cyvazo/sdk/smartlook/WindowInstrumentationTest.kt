/*
 * Installs the SDK's window callback on an activity's window, with one listener that logs touches
 * and attach changes in order. It checks which listener call each touch action reaches and that
 * installing twice keeps one callback. It also checks that other window calls still reach the
 * activity.
 */
package com.cyvazo.sdk.smartlook

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.callback.WindowCallbackInstaller
import com.cyvazo.sdk.smartlook.analytics.session.instrumentation.CallbackInstrumentation
import com.cyvazo.sdk.smartlook.analytics.session.model.TouchEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Does nothing; it only gives onWindowStartingActionMode a callback to pass.
 */
private class ActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
    override fun onDestroyActionMode(mode: ActionMode?) {}
}

@RunWith(RobolectricTestRunner::class)
class WindowInstrumentationTest {
    private val seen = mutableListOf<String>()

    private val listener = object : CallbackInstrumentation.TouchListener, CallbackInstrumentation.WindowAttachListener {
        override fun onDown(touchEvent: TouchEvent) { seen.add("down ${touchEvent.x}") }
        override fun onUp(touchEvent: TouchEvent) { seen.add("up ${touchEvent.x}") }
        override fun onMove(touchEvent: TouchEvent) { seen.add("move ${touchEvent.x}") }
        override fun onCancel(touchEvent: TouchEvent) { seen.add("cancel ${touchEvent.x}") }
        override fun onWindowAttached(window: Window) { seen.add("attached") }
        override fun onWindowDetached(window: Window) { seen.add("detached") }
    }

    @Test
    fun theInstalledCallbackReportsTouchesAndAttachAndForwardsTheRest() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).create()
        val activity = controller.get()
        // After create() alone, the first install returns 0 and the second returns 1, and the same
        // callback stays in place.
        assertEquals(0, WindowCallbackInstaller(activity.window).install(listener, listener))
        val installed = activity.window.callback
        assertEquals(1, WindowCallbackInstaller(activity.window).install(listener, listener))
        assertSame(installed, activity.window.callback)

        // visible() attaches the window, which is logged as attached; destroy later detaches it.
        controller.start().resume().visible()
        // Each event's x is its index, so the log shows which listener call each action reaches:
        // POINTER_UP, the third action, gives up 2.0.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL)
            .forEachIndexed { x, action -> installed.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), 0f, 0)) }
        installed.onWindowFocusChanged(true)
        installed.onSearchRequested(SearchEvent(null))
        installed.onWindowStartingActionMode(ActionModeCallback(), ActionMode.TYPE_FLOATING)
        controller.pause().stop().destroy()

        assertEquals(listOf("attached", "down 0.0", "move 1.0", "up 2.0", "cancel 3.0", "detached"), seen)
        // Dropping focus false entries and repeats leaves the three direct calls, which the
        // installed callback passed on to the activity.
        assertEquals(listOf("focus true", "search", "action mode ${ActionMode.TYPE_FLOATING}"), activity.calls.filter { it != "focus false" }.distinct())
    }
}
