/*
 * Lifecycle callbacks registered by DependencyContainer.start. The window of each created activity
 * gets its own tracker, and the started and stopped calls feed the session's count of visible
 * activities.
 */
package com.cyvazo.sdk.smartlook.analytics.session.instrumentation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.callback.WindowCallbackInstaller
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer

/**
 * Instruments the window of each created activity, and tells the session when the app goes to
 * the background and comes back.
 */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // One WindowTracker serves as both the touch listener and the attach listener, named by
        // the activity's simple class name.
        val listener = WindowTracker(activity.window, activity.javaClass.simpleName)
        WindowCallbackInstaller(activity.window).install(listener, listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // The handler is fetched on each call, so the one installed by the latest start() receives
        // it.
        DependencyContainer.getSessionHandler().onActivityStarted()
    }

    override fun onActivityStopped(activity: Activity) {
        DependencyContainer.getSessionHandler().onActivityStopped()
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
