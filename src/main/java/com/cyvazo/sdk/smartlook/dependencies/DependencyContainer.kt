/*
 * Holds the SDK's shared objects as one process-wide singleton: the app context, the session
 * handler, the event tracker and the upload handler. start() sets the context, replaces the
 * handler and the tracker, hooks activity lifecycles and asks the server to check the key.
 * Recording begins only when that reply reaches startRecording.
 */
package com.cyvazo.sdk.smartlook.dependencies

import android.app.Application
import android.content.Context
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker
import com.cyvazo.sdk.smartlook.analytics.session.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.session.instrumentation.ActivityTracker
import com.cyvazo.sdk.smartlook.network.UploadApiHandler

object DependencyContainer {

    lateinit var context: Context
        private set

    private var sessionHandler = SessionHandler()
    private val uploadApiHandler = UploadApiHandler()
    private var eventTracker = EventTracker()

    /**
     * Starts the SDK: it records once the server at serverUrl accepts apiKey. Take the tracker
     * from getEventTracker() after this call.
     */
    @JvmStatic
    fun start(application: Application, apiKey: String, serverUrl: String) {
        // This must come first, because FileUtils and PreferenceStorage read context, and reading
        // it before start throws.
        context = application.applicationContext
        sessionHandler = SessionHandler()
        eventTracker = EventTracker()
        application.registerActivityLifecycleCallbacks(ActivityTracker())
        uploadApiHandler.check(serverUrl, apiKey) { sessionHandler.startRecording(it) }
    }

    @JvmStatic
    fun getEventTracker(): EventTracker = eventTracker

    fun getSessionHandler(): SessionHandler = sessionHandler

    fun getUploadApiHandler(): UploadApiHandler = uploadApiHandler
}
