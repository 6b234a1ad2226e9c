/*
 * Provides a Window.Callback that forwards every method to a wrapped callback, so that subclasses
 * override only the calls they need to observe. When there is no wrapped callback, Boolean methods
 * return false, methods returning a view or action mode return null, and the rest do nothing.
 * Touch dispatch is the one exception: if the wrapped callback throws, the wrapper waits and tries
 * again once.
 */
package com.cyvazo.sdk.smartlook.analytics.callback

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.cyvazo.sdk.smartlook.analytics.session.instrumentation.CallbackBase

/**
 * The wrapped callback is nullable, so every forward uses a safe call followed by a default value.
 */
internal abstract class WindowCallbackWrapper(
    private val localCallback: Window.Callback?
) : CallbackBase(), Window.Callback {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return localCallback?.dispatchKeyEvent(event) ?: false
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        return localCallback?.dispatchKeyShortcutEvent(event) ?: false
    }

    /**
     * Any Exception from the wrapped dispatch is caught here, and the same event is handed to the
     * delayed retry.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        try {
            return localCallback?.dispatchTouchEvent(event) ?: false
        } catch (e: Exception) {
            return dispatchTouchEventAfterDelay(event)
        }
    }

    override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
        return localCallback?.dispatchTrackballEvent(event) ?: false
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        return localCallback?.dispatchGenericMotionEvent(event) ?: false
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        return localCallback?.dispatchPopulateAccessibilityEvent(event) ?: false
    }

    /**
     * A null return means no custom panel view, both when the wrapped callback returns null and
     * when there is no wrapped callback.
     */
    override fun onCreatePanelView(featureId: Int): View? {
        return localCallback?.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return localCallback?.onCreatePanelMenu(featureId, menu) ?: false
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return localCallback?.onPreparePanel(featureId, view, menu) ?: false
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return localCallback?.onMenuOpened(featureId, menu) ?: false
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return localCallback?.onMenuItemSelected(featureId, item) ?: false
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
        localCallback?.onWindowAttributesChanged(attrs)
    }

    override fun onContentChanged() {
        localCallback?.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        localCallback?.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        localCallback?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        localCallback?.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        localCallback?.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested(): Boolean {
        return localCallback?.onSearchRequested() ?: false
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback): ActionMode? {
        return localCallback?.onWindowStartingActionMode(callback)
    }

    override fun onActionModeStarted(mode: ActionMode) {
        localCallback?.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode) {
        localCallback?.onActionModeFinished(mode)
    }

    /**
     * The sleep blocks the thread that is dispatching touches for 150 ms. Only
     * InterruptedException is caught, so an exception thrown by the second dispatch leaves this
     * method and dispatchTouchEvent.
     */
    private fun dispatchTouchEventAfterDelay(event: MotionEvent): Boolean {
        return try {
            // Retry the dispatch once after a short pause
            Thread.sleep(150)
            localCallback?.dispatchTouchEvent(event) ?: false
        } catch (e: InterruptedException) {
            // An interrupted wait skips the retry and reports the touch as not handled.
            false
        }
    }

    /**
     * These two overloads are forwarded with the same null defaults as the older forms above.
     */
    override fun onSearchRequested(searchEvent: SearchEvent): Boolean {
        return localCallback?.onSearchRequested(searchEvent) ?: false
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        return localCallback?.onWindowStartingActionMode(callback, type)
    }
}
