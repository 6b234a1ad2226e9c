package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.analytics.event.BaseEvent
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer
import java.io.File
import org.json.JSONArray

/**
 * Event files, one folder per session and record: the analytics tree holds the session events
 * that are sent to the server, the events tree the user events. internalStorage picks the app's
 * files folder over its cache folder.
 */
object FileUtils {

    /**
     * A null record gives the session folder, which holds all of that session's record folders.
     */
    fun getAnalyticsFolder(internalStorage: Boolean, create: Boolean, session: String, record: String? = null): File =
        folder(internalStorage, create, "analytics", session, record)

    fun getEventsFolder(internalStorage: Boolean, create: Boolean, session: String, record: String? = null): File =
        folder(internalStorage, create, "events", session, record)

    // Each call names a new file, so a file deleted after its upload holds no other events.
    fun getSessionEventsFile(internalStorage: Boolean, session: String, recordIndex: Int): File =
        File(getAnalyticsFolder(internalStorage, true, session, recordIndex.toString()), newFileName())

    fun getUserEventsFile(internalStorage: Boolean, session: String, recordIndex: Int): File =
        File(getEventsFolder(internalStorage, true, session, recordIndex.toString()), newFileName())

    /**
     * Overwrites the file with the whole list written as one JSON array.
     */
    fun saveEvents(file: File, events: List<BaseEvent>) {
        file.writeText(JSONArray(events.map { it.toJson() }).toString())
    }

    /**
     * Names begin with the creation time, so sorting by name keeps write order; a missing folder
     * gives an empty list.
     */
    fun loadEvents(folder: File): ArrayList<BaseEvent> =
        ArrayList((folder.listFiles() ?: emptyArray()).sortedBy { it.name }
            .flatMap { BaseEvent.fromJsonArray(JSONArray(it.readText())) })

    fun delete(file: File) {
        // Also removes folders together with their contents.
        file.deleteRecursively()
    }

    private fun folder(internalStorage: Boolean, create: Boolean, tree: String, session: String, record: String?): File {
        val context = DependencyContainer.context
        // e.g. internalStorage true and session s give filesDir/smartlook/analytics/s.
        val root = File(if (internalStorage) context.filesDir else context.cacheDir, "smartlook/$tree/$session")
        // mkdirs also creates missing parents and does nothing if the folder already exists.
        return (if (record == null) root else File(root, record)).also { if (create) it.mkdirs() }
    }

    private fun newFileName() = "${System.currentTimeMillis()}-${IdGenerator.generateId()}.json"
}
