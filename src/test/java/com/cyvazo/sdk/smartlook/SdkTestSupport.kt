package com.cyvazo.sdk.smartlook

import android.view.ActionMode
import android.view.SearchEvent
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer
import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import com.cyvazo.sdk.smartlook.util.asIterable
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.SdkServer

const val API_KEY = "test-key"

/** A test with the SDK started against a server stand-in that knows API_KEY. */
abstract class ServerStandInTest {
    /**
     * A var, so a test can put a new server on the same port after stopping this one.
     */
    protected var server = SdkServer(0, API_KEY)
    protected lateinit var tracker: EventTracker

    @Before
    fun startTracker() {
        tracker = startSdk(server)
    }

    @After
    fun stopServer() = server.stop()
}

/** Starts the SDK against the server stand-in and waits for its check. */
fun startSdk(server: SdkServer?, apiKey: String = API_KEY): EventTracker {
    DependencyContainer.start(RuntimeEnvironment.getApplication(), apiKey, "http://localhost:${server?.port() ?: 9}")
    awaitRequests()
    return DependencyContainer.getEventTracker()
}

/** Waits until the requests handed to the upload handler so far are done. */
fun awaitRequests() {
    // get() blocks until the empty task has run. It covers earlier requests only while the
    // executor runs its tasks one at a time, in order.
    DependencyContainer.getUploadApiHandler().executor.submit {}.get()
}

/**
 * Uploads the current session's pending events and waits until the upload is done.
 */
fun EventTracker.flushNow() {
    flush(false, false, DIBusiness.sessionHandler().getSessionName())
    awaitRequests()
}

/** Every event the stand-in received, each with its record index as "record". */
fun SdkServer.receivedEvents(): List<JSONObject> {
    val sessions = JSONObject(events())
    return sessions.keys().asSequence().flatMap { session ->
        val records = sessions.getJSONObject(session)
        records.keys().asSequence().flatMap { record ->
            records.getJSONArray(record).asIterable().map { it.put("record", record) }
        }
    }.toList()
}

/** The example's screen, noting which window calls reach it. */
class TestActivity : ExampleActivity() {
    val calls = mutableListOf<String>()

    /**
     * These overrides don't call super. They only note which window calls reach the activity; an
     * action mode is never started.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        calls.add("focus $hasFocus")
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        calls.add("search")
        return true
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        calls.add("action mode $type")
        return null
    }
}
