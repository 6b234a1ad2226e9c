package com.cyvazo.sdk.smartlook.analytics.session

import com.cyvazo.sdk.smartlook.network.model.CheckResponse
import com.cyvazo.sdk.smartlook.util.IdGenerator

/**
 * The recording session: its state comes from the check reply handed to startRecording.
 */
class SessionHandler {

    /**
     * Null until the first check reply; until then isRecording, isUploadEnabled and
     * shouldStoreUserEvents are false.
     */
    var checkResponse: CheckResponse? = null
        private set

    private val sessions = mutableMapOf<String, Session>()
    /**
     * Placeholder used before startRecording: empty name, start time 0.
     */
    private var current = Session("", 0L)
    private var startedActivities = 0
    private var wasForeground = false

    fun startRecording(response: CheckResponse) {
        // Each call begins a new session at record 0; earlier sessions stay cached by name.
        current = Session(IdGenerator.generateId(), System.currentTimeMillis())
        sessions[current.sessionName] = current
        checkResponse = response
    }

    fun sessionStartTime(): Long = current.startTime

    fun getSessionName(): String = current.sessionName

    fun getCurrentRecordIndex(): Int = current.recordIndex

    /**
     * The session cached under that name; the current one for "" or a name not cached.
     */
    fun getMemoryCachedSession(key: String): Session = sessions[key] ?: current

    fun isRecording(): Boolean = checkResponse?.ok == true

    fun isUploadEnabled(): Boolean = checkResponse?.isAnalyticsAllowed() == true

    fun shouldStoreUserEvents(): Boolean = checkResponse?.isRecordingAllowed() == true

    /**
     * recordIndex must parse to a number from 0 to the current record, e.g. "2" passes at record
     * 3, while "-1" and "x" fail.
     */
    fun canUploadRecord(recordIndex: String): Boolean =
        isUploadEnabled() && recordIndex.toIntOrNull()?.let { it in 0..current.recordIndex } == true

    /**
     * Coming back from the background starts the next record of the current session.
     */
    fun onActivityStarted() {
        // Only the first start after every activity stopped counts, and never the very first
        // start, so launch stays at record 0.
        if (startedActivities++ == 0 && wasForeground) current.recordIndex++
        wasForeground = true
    }

    fun onActivityStopped() {
        // Clamped so that an unmatched stop cannot push the count below zero.
        if (startedActivities > 0) startedActivities--
    }

    inner class Session(val sessionName: String, val startTime: Long) {
        var recordIndex: Int = 0

        /**
         * Reads the handler's shared count, so it describes the app rather than this session.
         */
        fun isBackground(): Boolean = startedActivities == 0
    }
}
