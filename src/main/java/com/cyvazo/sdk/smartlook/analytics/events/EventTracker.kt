/*
 * Collects analytics events in memory, stores them per session on disk and passes them to the
 * upload handler. Each tracking method first checks canTrack. It then merges the caller's props
 * with the user and session props cached from preferences, and appends an event to pendingEvents.
 * The first append starts a recurring 20-second upload, and an append that takes the list past 100
 * entries uploads at once. Timed events wait in timedEvents under a generated key until they are
 * stopped or cancelled, and their elapsed time then becomes a CustomEvent. flush drains the list
 * to disk and re-sends cached event folders; with isSessionFinished it also pauses tracking until
 * resumeTracking is called.
 */
package com.cyvazo.sdk.smartlook.analytics.events

import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.event.BaseEvent
import com.cyvazo.sdk.smartlook.analytics.event.CustomEvent
import com.cyvazo.sdk.smartlook.analytics.event.RequestEvent
import com.cyvazo.sdk.smartlook.analytics.event.ScreenEvent
import com.cyvazo.sdk.smartlook.analytics.event.SelectorEvent
import com.cyvazo.sdk.smartlook.analytics.session.model.SelectorInfo
import com.cyvazo.sdk.smartlook.network.model.EventsRequest
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedEvent
import com.cyvazo.sdk.smartlook.util.DebugLog
import com.cyvazo.sdk.smartlook.util.FileUtils
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.PreferenceStorage
import com.cyvazo.sdk.smartlook.util.toJsonObject
import com.cyvazo.sdk.smartlook.util.toLegalSmartlookObject
import com.cyvazo.sdk.smartlook.util.toMergedJsonObject
import com.cyvazo.sdk.smartlook.util.updateBy
import java.io.File
import java.util.Collections
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class EventTracker {

    companion object {
        private val TAG = EventTracker::class.java.simpleName
        /**
         * 20 seconds, that is 20000 ms, used as both the initial delay and the period of the
         * recurring upload.
         */
        private val flushIntervalMillis = TimeUnit.SECONDS.toMillis(20)
    }

    /**
     * Resolved lazily on first use, so DependencyContainer is not touched when the tracker is
     * built.
     */
    private val uploadApiHandler by lazy {
        DependencyContainer.getUploadApiHandler()
    }

    private val sessionHandler by lazy {
        DependencyContainer.getSessionHandler()
    }

    /**
     * Wrapped in a synchronized list so single adds from callers and from the executor thread are
     * guarded; multi-step work such as draining locks the list itself.
     */
    private val pendingEvents: MutableList<BaseEvent> = Collections.synchronizedList(arrayListOf())
    /**
     * Keyed by the id returned from startTimedEvent; an entry stays until stop or cancel removes
     * it.
     */
    private val timedEvents: MutableMap<String, TimedEvent> = mutableMapOf()
    /**
     * Null until the first event is queued, and set back to null when a finished session stops it,
     * so the next queued event starts a fresh executor.
     */
    private var flushExecutor: ScheduledThreadPoolExecutor? = null

    /**
     *  paused tracking after session record has finished
     */
    private var trackingPaused = false

    // persistent props
    private var userProps: JSONObject? = null
    /**
     * Null means either not loaded yet or nothing usable in preferences; loadSessionProps fills it
     * on demand.
     */
    private var sessionProps: JSONObject? = null

    @JvmOverloads
    fun trackEvent(eventName: String, props: JSONObject? = null) {
        DebugLog.debug(-1, TAG, "track(): eventName=[$eventName] canTrack=[${canTrack()}]")

        // The caller's props are merged with the user and session props, and the event is queued.
        // The 101st pending event makes the size exceed 100 and uploads the whole batch at once
        // instead of waiting for the timer.
        if (canTrack()) {
            val generatedEventProps = listOf(props, loadUserProps(), loadSessionProps()).toMergedJsonObject(false)
            pendingEvents.add(BaseEvent(eventName, generatedEventProps))

            // Starts the 20-second timer only if none is running; otherwise the new runnable is
            // dropped, since the running task already uploads whatever is pending.
            scheduleFlush(createFlushRunnable())

            if (pendingEvents.size > 100) {
                uploadPendingEvents()
            }
        }
    }

    @JvmOverloads
    fun trackEvent(eventName: String, eventProps: Bundle?) {
        // Converts the Bundle to JSON and reuses the JSON variant, so both share the same checks.
        trackEvent(eventName, eventProps.toJsonObject())
    }

    @JvmOverloads
    fun startTimedEvent(eventName: String, eventProps: JSONObject? = null): String? {
        DebugLog.debug(-1, TAG, "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${canTrack()}]")

        if (canTrack()) {
            // The generated id is the only handle to this timer, and the caller must pass it to
            // stop or cancel. When tracking is off, nothing is recorded and null is returned.
            val key = IdGenerator.generateId()
            timedEvents[key] = TimedEvent(eventName, eventProps)
            return key
        }

        return null
    }

    /**
     * Start timed event.
     */
    @JvmOverloads
    fun startTimedEvent(eventName: String, eventProps: Bundle?): String? {
        return startTimedEvent(eventName, eventProps.toJsonObject())
    }

    @JvmOverloads
    fun stopTimedEvent(eventKey: String, eventProps: JSONObject? = null) {
        DebugLog.debug(-1, TAG, "stopTimedCustomEvent(): eventId=[$eventKey] canTrack=[${canTrack()}]")

        if (canTrack()) {
            // Unknown or already finished keys are ignored, so stopping twice records one event.
            if (timedEvents.containsKey(eventKey)) {
                timedEvents.remove(eventKey)!!.let { timedEvent ->
                    val props = listOf(timedEvent.props, eventProps, loadUserProps(), loadSessionProps()).toMergedJsonObject(false)

                    // Wall-clock time since the TimedEvent was built; for example, a start at 1000
                    // and a stop at 4500 give 3500 ms.
                    val duration = System.currentTimeMillis() - timedEvent.startTime
                    pendingEvents.add(CustomEvent(timedEvent.eventName, duration, props))
                    scheduleFlush(createFlushRunnable())

                    if (pendingEvents.size > 100) {
                        uploadPendingEvents()
                    }
                }
            }
        }
    }

    /**
     * Stop timed event.
     */
    @JvmOverloads
    fun stopTimedEvent(eventKey: String, eventProps: Bundle?) {
        stopTimedEvent(eventKey, eventProps.toJsonObject())
    }

    @JvmOverloads
    fun cancelTimedEvent(eventKey: String, reason: String, eventProps: JSONObject? = null) {
        DebugLog.debug(-1, TAG, "cancelTimedCustomEvent(): eventId=[$eventKey]" +
            "canTrack=[${canTrack()}]")

        if (canTrack()) {
            if (timedEvents.containsKey(eventKey)) {
                timedEvents.remove(eventKey)!!.let { timedEvent ->
                    val props = listOf(timedEvent.props, eventProps, loadUserProps(), loadSessionProps()).toMergedJsonObject(false)

                    // Same path as stopTimedEvent except that the reason is stored on the
                    // CustomEvent, so a cancelled timer still reports how long it ran.
                    val duration = System.currentTimeMillis() - timedEvent.startTime
                    pendingEvents.add(CustomEvent(timedEvent.eventName, duration, props, reason))
                    scheduleFlush(createFlushRunnable())

                    if (pendingEvents.size > 100) {
                        uploadPendingEvents()
                    }
                }
            }
        }
    }

    /**
     * Cancel timed custom event.
     */
    @JvmOverloads
    fun cancelTimedEvent(eventKey: String, reason: String, eventProps: Bundle?) {
        cancelTimedEvent(eventKey, reason, eventProps.toJsonObject())
    }

    fun cancelAllTimedEvents(reason: String) {
        DebugLog.debug(-1, TAG, "Canceling all timed events because of: $reason")
        // iterate over a copy of the keys, canceling removes entries from the map
        for (eventKey in timedEvents.keys.toList()) {
            // Each call goes through canTrack, so while tracking is off the entries stay in the
            // map.
            cancelTimedEvent(eventKey, reason)
        }
    }

    fun trackViewState(eventName: String, selectorInfo: SelectorInfo) {
        if (canTrack()) {
            // Selector events carry only the merged user and session props.
            val commonProps = buildCommonProps()
            enqueueFlushRunnable(SelectorEvent(eventName, selectorInfo, commonProps))
        }
    }

    fun trackViewEvent(name: String, key: String, timestamp: Long, viewType: String, payload: String) {
        if (canTrack()) {
            // Here the screen event type comes from the payload string, rather than being fixed as
            // it is in trackScreenEnter and trackScreenExit.
            val eventType = ScreenEvent.viewStateToEventType(payload)
            val viewTypeProps = buildViewTypeProps(viewType)

            enqueueFlushRunnable(ScreenEvent(key, name, timestamp, eventType, viewTypeProps))
        }
    }

    fun trackScreenExit(screenName: String) {
        if (canTrack()) {
            val commonProps = buildCommonProps()
            // A screen exit is recorded as a screen event of type url_exit and a screen enter as
            // one of type url, each with a new id.
            enqueueFlushRunnable(ScreenEvent(IdGenerator.generateId(), screenName, BaseEvent.UNSET_DURATION, "url_exit", commonProps))
        }
    }

    fun trackScreenEnter(screenName: String) {
        if (canTrack()) {
            val commonProps = buildCommonProps()
            enqueueFlushRunnable(ScreenEvent(IdGenerator.generateId(), screenName, BaseEvent.UNSET_DURATION, "url", commonProps))
        }
    }

    fun trackInterceptedEvent(event: InterceptedEvent) {
        if (canTrack()) {
            // The intercepted event's own JSON is merged together with the user and session props.
            val eventProps = listOf(event.toJson(), loadUserProps(), loadSessionProps())
                .toMergedJsonObject(false)
            enqueueFlushRunnable(RequestEvent(interceptedEvent = event, properties = eventProps))
        }
    }

    /**
     * Shared tail of the view, screen and request trackers: queue the event, make sure the timer
     * runs, and upload early once more than 100 events are pending.
     */
    private fun enqueueFlushRunnable(event: BaseEvent) {
        pendingEvents.add(event)

        scheduleFlush(createFlushRunnable())

        if (pendingEvents.size > 100) {
            uploadPendingEvents()
        }
    }

    private fun buildCommonProps(): JSONObject {
        return listOf(loadUserProps(), loadSessionProps()).toMergedJsonObject(false)
    }

    private fun buildViewTypeProps(viewType: String): JSONObject {
        return listOf(ScreenEvent.generateViewTypeJson(viewType), loadUserProps(), loadSessionProps())
            .toMergedJsonObject(false)
    }

    fun resumeTracking() {
        trackingPaused = false
    }

    /**
     * Drains pending events into the session file for sessionKey, then reads and deletes the
     * events folder for sessionKey and recordOrder. It appends the drained events to what was read
     * and returns only the custom events; events of other types are left out of the result.
     */
    fun getWholeSessionEvents(sessionKey: String, recordOrder: Int): ArrayList<BaseEvent> {
        DebugLog.debug(-1, TAG, "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]")

        val pendingEvents = drainPendingEvents()
        writeSessionEvents(pendingEvents, sessionKey)

        val analyticsEventsFile = FileUtils.getEventsFolder(true, false, sessionKey, recordOrder.toString())

        val storedEvents = FileUtils.loadEvents(analyticsEventsFile)
        // Because the folder is deleted right after loading, these stored events are handed out by
        // this call only.
        FileUtils.delete(analyticsEventsFile)

        storedEvents.addAll(pendingEvents)

        // filter [CustomEvent] only
        return ArrayList(storedEvents.filter { it.isCustomEvent() })
    }

    private fun uploadPendingEvents() {
        // Quick exit for the timer when nothing is queued.
        if (pendingEvents.isEmpty()) return

        val currentEvents = drainPendingEvents()

        if (sessionHandler.shouldStoreUserEvents()) {
            // Files are resolved through the memory-cached session looked up with an empty key, so
            // events land under the current session's name and record index.
            val currentUserKey = sessionHandler.getMemoryCachedSession("").sessionName
            writeUserEvents(currentEvents, currentUserKey)
        }

        val currentSessionKey = sessionHandler.getMemoryCachedSession("").sessionName
        val sessionFile = writeSessionEvents(currentEvents, currentSessionKey)

        // Events are written to disk first. They are sent only when upload is enabled and a
        // recording runs, with the written session file passed in the fileToDelete position and
        // the current record index given as text.
        if (sessionHandler.isUploadEnabled() && sessionHandler.isRecording()) {
            val eventsRequest = EventsRequest(currentEvents)
            uploadApiHandler.uploadEvents(sessionFile, null, eventsRequest, isFinalFlush = false, recordIndex = sessionHandler.getCurrentRecordIndex().toString())
        }
    }

    /**
     * Copies pending events to current session
     * Stores events to disk
     * Sends cached events to server when allowed
     *
     * @param isSessionFinished true will stop timer preventing further flushing
     * @param skipCached skip sending cached data to server
     */
    fun flush(isSessionFinished: Boolean, skipCached: Boolean, sessionKey: String) {
        DebugLog.debug(-1, TAG, "Flushing events: isSessionFinished=[$isSessionFinished]")

        // Setting the pause first means the track methods queue nothing more until resumeTracking.
        // Shutting the executor down stops the recurring upload.
        if (isSessionFinished) {
            trackingPaused = true
            stopFlushExecutor()
        }

        // Pending events go to disk under the given sessionKey; an empty drain writes nothing.
        storeEvents(drainPendingEvents(), sessionKey)

        // send existing cached events
        val sessionFolder = FileUtils.getAnalyticsFolder(true, true, sessionHandler.getSessionName())
        val sessionFolders = sessionFolder.listFiles() ?: emptyArray()
        sessionFolders.forEach { fileGroup ->
            val analyticsFolder = FileUtils.getAnalyticsFolder(true, true, sessionHandler.getSessionName(), fileGroup.name)
            val cachedEvents = FileUtils.loadEvents(analyticsFolder)

            val cachedEventFiles = arrayListOf<File>().also { list ->
                list.addAll(fileGroup.listFiles())
            }

            DebugLog.debug(-1, TAG, "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]")
            if (!skipCached && cachedEvents.isNotEmpty()) {
                DebugLog.debug(-1, TAG, "flush(): analyticsFolderPath=[${analyticsFolder.path}]")
                Logger.logList(-1, TAG, cachedEventFiles, "flush(): cachedEventsFiles=[%s]")
                // Upload needs skipCached to be false, at least one loaded event, permission for
                // this record and an active recording. The listed files are passed in every case;
                // the folder itself is passed only when the session has finished.
                if (sessionHandler.canUploadRecord(fileGroup.name) && sessionHandler.isRecording()) {
                    uploadApiHandler.uploadEvents(
                        fileToDelete = if (isSessionFinished) analyticsFolder else null,
                        eventFilesToDelete = cachedEventFiles.toTypedArray(),
                        eventsRequest = EventsRequest(cachedEvents),
                        isFinalFlush = false,
                        recordIndex = fileGroup.name)
                }
            }
        }
    }

    /**
     * Writes nothing for an empty list; user events are written only when the session handler asks
     * for them.
     */
    private fun storeEvents(events: ArrayList<BaseEvent>, sessionKey: String) {
        if (events.isNotEmpty()) {
            if (sessionHandler.shouldStoreUserEvents()) {
                writeUserEvents(events, sessionKey)
            }
            writeSessionEvents(events, sessionKey)
        }
    }

    /**
     * Deletes stored events of the current session and cleans events from in-memory stack
     */
    fun clearSession() {
        // Removes both on-disk folders of the current session and the in-memory queue; timed
        // events and stored props are left as they are.
        val sessionKey = sessionHandler.getSessionName()
        FileUtils.delete(FileUtils.getAnalyticsFolder(true, false, sessionKey))
        FileUtils.delete(FileUtils.getEventsFolder(true, false, sessionKey))
        pendingEvents.clear()
    }

    private fun scheduleFlush(flushRunnable: Runnable) {
        if (flushExecutor == null) {
            // Core pool of two threads; the runnable first fires 20 s after the first queued event
            // and then every 20 s.
            flushExecutor = ScheduledThreadPoolExecutor(2).also {
                it.scheduleAtFixedRate(flushRunnable, flushIntervalMillis, flushIntervalMillis, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun stopFlushExecutor() {
        // shutdown lets a running upload finish, but no further periods run.
        flushExecutor?.shutdown()
        flushExecutor = null
    }

    private fun createFlushRunnable(): Runnable {
        // Each run uploads whatever is pending at that moment, not a fixed batch.
        return Runnable {
            uploadPendingEvents()
        }
    }

    private fun writeSessionEvents(events: ArrayList<BaseEvent>, sessionKey: String): File {
        // The target file is chosen by the name and record index of the memory-cached session for
        // sessionKey.
        val sessionFile = FileUtils.getSessionEventsFile(true, sessionHandler.getMemoryCachedSession(sessionKey).sessionName, sessionHandler.getMemoryCachedSession(sessionKey).recordIndex)
        FileUtils.saveEvents(sessionFile, events)
        return sessionFile
    }

    private fun writeUserEvents(events: ArrayList<BaseEvent>, sessionKey: String): File {
        val usersFile = FileUtils.getUserEventsFile(true, sessionHandler.getMemoryCachedSession(sessionKey).sessionName, sessionHandler.getMemoryCachedSession(sessionKey).recordIndex)
        FileUtils.saveEvents(usersFile, events)
        return usersFile
    }

    /**
     * Updates persisted props of type [user] or [session]. Using null values updates nothing.
     */
    @JvmOverloads
    fun updateProps(props: JSONObject?, isSession: Boolean) {
        // ignore when null
        props ?: return

        // Input goes through toLegalSmartlookObject before being applied to the stored props, and
        // the whole result is then saved back to preferences.
        val processedProps = props.toLegalSmartlookObject()

        if (isSession) {
            // Loading first means the update is applied to props persisted earlier, even if this
            // tracker has not read them yet.
            sessionProps = loadSessionProps().updateBy(processedProps, isSession)
            saveSessionProps()
        } else {
            userProps = loadUserProps().updateBy(processedProps, isSession)
            saveUserProps()
        }
    }

    /**
     * Persists props of type [user]
     */
    private fun saveUserProps() {
        PreferenceStorage.saveUserProperties(userProps.toString())
    }

    /**
     * Persists props of type [session]
     */
    private fun saveSessionProps() {
        PreferenceStorage.saveSessionProperties(sessionProps.toString())
    }

    private fun loadUserProps(): JSONObject? {
        // Preferences are read only while the cache is null. A missing value, or a string that
        // fails to parse as JSON, leaves the cache null, so the read is retried on the next call;
        // parse errors are logged.
        if (userProps == null) {
            try {
                PreferenceStorage.loadUserProperties()?.let {
                    userProps = JSONObject(it)
                }
            } catch (e: Exception) {
                Logger.logException(-1, TAG, e)
            }
        }
        return userProps
    }

    private fun loadSessionProps(): JSONObject? {
        if (sessionProps == null) {
            try {
                PreferenceStorage.loadSessionProperties()?.let {
                    sessionProps = JSONObject(it)
                }
            } catch (e: Exception) {
                Logger.logException(-1, TAG, e)
            }
        }
        return sessionProps
    }

    /**
     * Removes key from props of type [user] and [session]
     */
    fun removeProp(key: String) {
        // Both caches are loaded first so that a key persisted earlier is removed even if it was
        // not read yet. Each kind is saved only if it exists.
        loadUserProps()
        loadSessionProps()

        userProps?.let {
            it.remove(key)
            saveUserProps()
        }
        sessionProps?.let {
            it.remove(key)
            saveSessionProps()
        }
    }

    /**
     * Removes all props of type [user] and [session]
     */
    fun resetProps() {
        // Clearing the caches as well as preferences makes the next load go back to preferences.
        userProps = null
        sessionProps = null

        PreferenceStorage.clearProperties()
    }

    /**
     * Hands back the pending events and empties the list, both under the list's own lock, which
     * every add also takes, so each event is drained once and none added meanwhile is lost.
     */
    private fun drainPendingEvents(): ArrayList<BaseEvent> {
        val eventsSnapshot: ArrayList<BaseEvent>

        // copy current events snapshot
        synchronized(pendingEvents) {
            eventsSnapshot = ArrayList(pendingEvents)
            pendingEvents.clear()
        }

        return eventsSnapshot
    }

    /**
     * Tracking needs an active recording and no pause set by a finished flush.
     */
    private fun canTrack() = sessionHandler.isRecording() && !trackingPaused

    class TimedEvent(val eventName: String, val props: JSONObject?) {
        /**
         * Taken when the object is built, that is, when startTimedEvent records it.
         */
        val startTime: Long = System.currentTimeMillis()
    }
}
