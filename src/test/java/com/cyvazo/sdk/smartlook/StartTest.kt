package com.cyvazo.sdk.smartlook

import android.view.MotionEvent
import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest : ServerStandInTest() {
    /**
     * Touches the button's centre, moved dx pixels to the right, at the given event time.
     */
    private fun TestActivity.touch(action: Int, dx: Float, time: Long) {
        val location = IntArray(2).also { button.getLocationInWindow(it) }
        val x = location[0] + button.width / 2f + dx
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, location[1] + button.height / 2f, 0))
    }

    @Test
    fun aKnownKeyRecordsAndItsEventsReachTheServer() {
        tracker.trackEvent("opened")
        tracker.flushNow()

        assertTrue(DIBusiness.sessionHandler().isRecording())
        assertEquals(listOf("opened"), server.receivedEvents().map { it.getString("name") })
    }

    @Test
    fun anUnknownKeyOrNoServerLeavesTheSdkNotRecording() {
        // Each call restarts the SDK; with no server, it is pointed at localhost port 9.
        for (tracker in listOf(startSdk(server, "unknown-key"), startSdk(null))) {
            assertFalse(DIBusiness.sessionHandler().isRecording())
            tracker.trackEvent("ignored")
            tracker.flushNow()
        }
        assertTrue(server.receivedEvents().isEmpty())
    }

    @Test
    fun tapsOnButtonsAndShownWindowsAreTrackedAutomatically() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val activity = controller.get()
        // A tap lasting 50 - 0 = 50 ms, then a drag of 30 pixels. Only the tap may become a
        // Selector event, since single fails if there are two.
        activity.touch(MotionEvent.ACTION_DOWN, 0f, 0)
        activity.touch(MotionEvent.ACTION_UP, 0f, 50)
        activity.touch(MotionEvent.ACTION_DOWN, 0f, 100)
        activity.touch(MotionEvent.ACTION_MOVE, 30f, 120)
        activity.touch(MotionEvent.ACTION_UP, 30f, 150)
        controller.pause().stop().destroy()
        tracker.flushNow()

        val events = server.receivedEvents()
        val click = events.single { it.getString("name") == "Selector" }
        assertEquals("click", click.getString("type"))
        assertEquals("button1", click.getJSONArray("elements").getString(0))
        assertEquals("TestActivity", click.getString("pageUrl"))
        assertEquals(50, click.getLong("duration"))
        val screens = events.filter { it.getString("name") == "Screen" }
        // Entering and leaving the screen give a url event and then a url_exit event, both with
        // one id.
        assertEquals(listOf("url", "url_exit"), screens.map { it.getString("type") })
        assertEquals(screens[0].getString("id"), screens[1].getString("id"))
    }

    @Test
    fun eventsInTheBackgroundAreMarkedAndComingBackStartsTheNextRecord() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        tracker.trackEvent("foreground")
        controller.pause().stop()
        tracker.trackEvent("background")
        // Flushing while in the background keeps the first two events in record 0. After resuming,
        // the next event goes to record 1, the index that receivedEvents copies into each event.
        tracker.flushNow()
        controller.start().resume()
        tracker.trackEvent("back")
        tracker.flushNow()

        val events = server.receivedEvents().filter { it.getString("type") == "custom" }
        assertEquals(listOf("foreground:false:0", "background:true:0", "back:false:1"), events.map {
            "${it.getString("name")}:${it.getJSONObject("internalProps").getBoolean("isBackground")}:${it.getString("record")}"
        })
    }
}
