/*
 * Describes one recording by its order index and formatted start and close times, built from a
 * record JSON's start and duration and written back as JSON under different keys.
 */
package com.cyvazo.sdk.smartlook.analytics.session.model

import com.cyvazo.sdk.smartlook.json.JsonConvertible
import com.cyvazo.sdk.smartlook.util.TimeFormat
import org.json.JSONObject

internal data class RecordData(val index: Int,
                                val timeStart: String,
                                val timeClose: String) : JsonConvertible {

    /**
     * Close time is start plus duration before formatting, so start 1000 and duration 500 format
     * 1500; a non-numeric order makes toInt throw.
     */
    constructor(recordingOrder: String,
                recordingStart: Long,
                recordingDuration: Long) : this(
        recordingOrder.toInt(),
        TimeFormat.format(recordingStart),
        TimeFormat.format(recordingStart + recordingDuration)
    )

    companion object {
        // getLong throws if either key is missing.
        fun fromRecordJSON(recordingOrder: String,
                           jsonObject: JSONObject): RecordData =
                RecordData(
                    recordingOrder,
                    jsonObject.getLong("session_start"),
                    jsonObject.getLong("session_duration")
                )
    }

    /**
     * Keys differ from those fromRecordJSON reads.
     */
    override fun toJson(): JSONObject = JSONObject().also {
        it.put("index", index)
        it.put("timeStart", timeStart)
        it.put("timeClose", timeClose)
    }
}
