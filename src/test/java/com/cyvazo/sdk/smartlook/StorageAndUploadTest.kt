/*
 * Checks when tracked events leave the device and what stays on disk. Uploads start on the 101st
 * pending event, and events from many threads all arrive. A finishing flush pauses tracking, and
 * events stored while the server is down go up once. A session's stored events can be read back
 * once, and its files removed.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import com.cyvazo.sdk.smartlook.util.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class StorageAndUploadTest : ServerStandInTest() {
    private val session get() = DIBusiness.sessionHandler().getSessionName()

    /**
     * Counts the files under the session's analytics folder, where events that could not be sent
     * are kept.
     */
    private fun storedFiles() = FileUtils.getAnalyticsFolder(true, false, session).walk().filter { it.isFile }.count()

    @Test
    fun eventsGoUpOnceMoreThanHundredArePending() {
        // 100 pending events send nothing; the 101st sends all 101 without a flush and leaves no
        // file.
        repeat(100) { tracker.trackEvent("e$it") }
        awaitRequests()
        assertTrue(server.receivedEvents().isEmpty())

        tracker.trackEvent("e100")
        awaitRequests()
        assertEquals(101, server.receivedEvents().size)
        assertEquals(0, storedFiles())
    }

    @Test
    fun eventsTrackedFromSeveralThreadsAreAllSent() {
        // 4 threads of 300 give 1,200 distinct names, so equal counts and equal sets show that
        // none was lost or sent twice.
        val threads = List(4) { thread -> Thread { repeat(300) { tracker.trackEvent("t$thread-$it") } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        awaitRequests()
        tracker.flushNow()
        val tracked = (0 until 4).flatMap { thread -> List(300) { "t$thread-$it" } }
        val sent = server.receivedEvents().map { it.getString("name") }
        assertEquals(tracked.size, sent.size)
        assertEquals(tracked.toSet(), sent.toSet())
    }

    @Test
    fun finishingFlushPausesTrackingUntilResumed() {
        tracker.trackEvent("before")
        // A flush with true as its first argument drops events tracked until resumeTracking.
        tracker.flush(true, false, session)
        awaitRequests()
        tracker.trackEvent("paused")
        tracker.resumeTracking()
        tracker.trackEvent("resumed")
        tracker.flushNow()

        assertEquals(listOf("before", "resumed"), server.receivedEvents().map { it.getString("name") })
        assertEquals(0, storedFiles())
    }

    @Test
    fun eventsStoredWhileTheServerIsDownAreSentOnceByALaterFlush() {
        server.stop()
        tracker.trackEvent("offline")
        tracker.flushNow()
        assertEquals(1, storedFiles())

        server = SdkServer(server.port(), API_KEY)
        tracker.flushNow()
        tracker.flushNow()
        assertEquals(listOf("offline"), server.receivedEvents().map { it.getString("name") })
        assertEquals(0, storedFiles())
    }

    @Test
    fun wholeSessionEventsAreTheStoredCustomEventsReturnedOnce() {
        tracker.trackEvent("stored")
        tracker.trackScreenEnter("Home")
        tracker.flushNow()
        tracker.trackEvent("pending")

        val events = tracker.getWholeSessionEvents(session, 0)
        // Stored and pending custom events come back but the screen event does not, and a second
        // call returns none.
        assertEquals(listOf("stored", "pending"), events.map { it.name })
        assertTrue(tracker.getWholeSessionEvents(session, 0).isEmpty())
    }

    @Test
    fun clearSessionDeletesTheSessionsFiles() {
        server.stop()
        tracker.trackEvent("kept")
        tracker.flushNow()
        assertTrue(FileUtils.getEventsFolder(true, false, session).exists())

        tracker.clearSession()
        assertFalse(FileUtils.getAnalyticsFolder(true, false, session).exists())
        assertFalse(FileUtils.getEventsFolder(true, false, session).exists())
    }
}
