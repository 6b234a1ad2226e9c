/*
 * Checks the event tracker through what the test server receives. Each test tracks events on
 * tracker, flushes, and reads server.receivedEvents() as JSON events, with tracker, server and
 * startSdk coming from the base class. uploaded() flushes and indexes the events by name, and
 * associateBy keeps only the last event of a repeated name.
 */
package com.cyvazo.sdk.smartlook

import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker
import com.cyvazo.sdk.smartlook.analytics.session.model.SelectorInfo
import com.cyvazo.sdk.smartlook.interceptors.headers.AbstractHeaders
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest : ServerStandInTest() {

    private fun uploaded(): Map<String, JSONObject> {
        tracker.flushNow()
        return server.receivedEvents().associateBy { it.getString("name") }
    }

    @Test
    fun customEventsMergeTheirPropsWithUserAndSessionProps() {
        // The false call and the true call set the same shared key to different values. The
        // expected results show the event's own value winning, and the false call's value winning
        // on an event that has none.
        tracker.updateProps(JSONObject().put("plan", "pro").put("shared", "user"), false)
        tracker.updateProps(JSONObject().put("build", "7").put("shared", "session"), true)
        tracker.trackEvent("json", JSONObject().put("shared", "event"))
        // Bundle props are expected back as JSON, with the int kept as a number.
        tracker.trackEvent("bundle", Bundle().apply { putInt("count", 3) })

        val events = uploaded()
        val json = events.getValue("json").getJSONObject("props")
        assertEquals("event", json.getString("shared"))
        assertEquals("pro", json.getString("plan"))
        assertEquals("7", json.getString("build"))
        val bundle = events.getValue("bundle").getJSONObject("props")
        assertEquals(3, bundle.getInt("count"))
        assertEquals("user", bundle.getString("shared"))
    }

    @Test
    fun nothingIsTrackedBeforeRecordingStarts() {
        // With this key recording is expected never to start: startTimedEvent returns null and
        // nothing reaches the server.
        val refused = startSdk(server, "unknown-key")
        refused.trackEvent("early")
        assertNull(refused.startTimedEvent("timed"))
        refused.flushNow()
        assertTrue(server.receivedEvents().isEmpty())
    }

    @Test
    fun timedEventsStopCancelAndCancelAll() {
        val stopped = tracker.startTimedEvent("checkout", JSONObject().put("step", 1))!!
        val canceled = tracker.startTimedEvent("search")!!
        tracker.startTimedEvent("upload")
        // The sleep gives checkout a duration of at least 20 ms.
        Thread.sleep(20)
        tracker.stopTimedEvent(stopped)
        // A second stop of the same event and a stop of an unknown name are expected to add
        // nothing, so three events arrive in all.
        tracker.stopTimedEvent(stopped)
        tracker.stopTimedEvent("unknown")
        tracker.cancelTimedEvent(canceled, "user left")
        // cancelAllTimedEvents ends upload, the only event still running, with the reason as its
        // value.
        tracker.cancelAllTimedEvents("app closed")

        val events = uploaded()
        assertEquals(3, server.receivedEvents().size)
        assertTrue(events.getValue("checkout").getLong("duration") >= 20)
        assertEquals(1, events.getValue("checkout").getJSONObject("props").getInt("step"))
        assertEquals("user left", events.getValue("search").getString("value"))
        assertEquals("app closed", events.getValue("upload").getString("value"))
    }

    @Test
    fun viewAndScreenCallsStoreTheEventsTheirClassesBuild() {
        tracker.trackViewState("click", SelectorInfo("sel-1", "MainActivity", "Button", 40, "app:id/buy"))
        tracker.trackViewEvent("MainActivity", "screen-1", 1500, "activity", "stop")
        tracker.trackScreenEnter("Home")
        tracker.trackScreenExit("Home")

        tracker.flushNow()
        val events = server.receivedEvents()
        val selector = events.single { it.getString("name") == "Selector" }
        assertEquals("click", selector.getString("type"))
        // Expected elements: the id name after id/ from app:id/buy, then the view class, then the
        // activity.
        assertEquals(listOf("buy", "Button", "MainActivity"), selector.getJSONArray("elements").let { a -> (0 until a.length()).map { a.getString(it) } })
        val screen = events.single { it.getString("id") == "screen-1" }
        assertEquals("screen-1", screen.getString("id"))
        assertEquals("MainActivity", screen.getString("pageUrl"))
        // The stop action is expected to come back as url_exit, keeping its 1500 ms duration.
        assertEquals("url_exit", screen.getString("type"))
        assertEquals(1500, screen.getLong("duration"))
        assertEquals("activity", screen.getJSONObject("props").getString("type"))
        // Screen enter then exit yield url then url_exit, in that order.
        assertEquals(listOf("url", "url_exit"), events.filter { it.getString("pageUrl") == "Home" }.map { it.getString("type") })
        assertTrue(events.none { it.getString("type") == "error" })
    }

    @Test
    fun interceptedRequestsBecomeRequestEventsWithoutContentHeaders() {
        val headers = object : AbstractHeaders() {
            private val names = listOf(listOf("Accept", "Content-Type"), listOf("CONTENT-LENGTH", "Set-Cookie", "Set-Cookie"))
            override fun getHeaderCount(group: Int) = names[group].size
            override fun getHeaderName(group: Int, index: Int) = names[group][index]
            // Values encode group and index; for example, group 1 index 2 gives v12.
            override fun getHeaderValue(group: Int, index: Int) = "v$group$index"
            override val baseName = "test"
            override val mimeType = "application/json"
            override val statusCode = 201
            override val isSecure = true
            override val reasonPhrase = "Created"
            override val url = "https://api.example/orders"
        }
        tracker.trackInterceptedEvent(InterceptedEvent(headers, System.currentTimeMillis(), 250))

        val request = uploaded().getValue("request")
        assertEquals("request", request.getString("type"))
        // The status code 201 is sent as the text value.
        assertEquals("201", request.getString("value"))
        assertEquals("https://api.example/orders", request.getString("pageUrl"))
        assertEquals(250, request.getLong("duration"))
        val props = request.getJSONObject("props")
        // Content-Type and CONTENT-LENGTH are expected to be dropped whatever their case.
        // accumulate gathers the two Set-Cookie values into one array.
        assertEquals("{\"Accept\":\"v00\"}", props.getJSONObject("requestHeaders").toString())
        assertEquals("{\"Set-Cookie\":[\"v11\",\"v12\"]}", props.getJSONObject("responseHeaders").toString())
    }

    @Test
    fun propsAreUpdatedRemovedAndResetForLaterTrackers() {
        // The nested object is expected to be dropped, since only plain values are kept.
        tracker.updateProps(JSONObject().put("plan", "free").put("nested", JSONObject()), false)
        // The second false call keeps plan at free, while the second true call replaces build,
        // giving build 8.
        tracker.updateProps(JSONObject().put("plan", "pro").put("lang", "cs"), false)
        tracker.updateProps(JSONObject().put("build", "7"), true)
        tracker.updateProps(JSONObject().put("build", "8"), true)
        tracker.removeProp("lang")

        // A new tracker is expected to start with the props the first tracker left, minus the
        // removed lang.
        val later = EventTracker()
        later.trackEvent("later")
        // After resetProps the next event carries an empty props object.
        later.resetProps()
        later.trackEvent("afterReset")
        later.flushNow()

        val events = server.receivedEvents().associateBy { it.getString("name") }
        assertEquals("{\"plan\":\"free\",\"build\":\"8\"}", events.getValue("later").getJSONObject("props").toString())
        assertEquals(0, events.getValue("afterReset").getJSONObject("props").length())
        assertFalse(events.getValue("later").getJSONObject("props").has("nested"))
    }
}
