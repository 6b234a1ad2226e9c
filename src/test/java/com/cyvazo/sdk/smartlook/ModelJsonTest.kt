/*
 * Checks that the SDK's JSON models survive a trip to JSON and back, and which keys their parsers
 * require. A missing required key throws JSONException, while a missing optional block parses to a
 * default.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.analytics.event.BaseEvent
import com.cyvazo.sdk.smartlook.analytics.event.CustomEvent
import com.cyvazo.sdk.smartlook.analytics.session.model.RecordData
import com.cyvazo.sdk.smartlook.network.model.CheckResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelJsonTest {

    @Test
    fun eventsSurviveAJsonRoundTripAndNeedTheirRequiredKeys() {
        // Covers set properties, a CustomEvent with a duration of 300, and null properties.
        val events = listOf(BaseEvent("plain", JSONObject().put("a", 1)), CustomEvent("timed", 300, JSONObject(), "canceled"), BaseEvent("noProps", null))
        val json = JSONArray(events.map { it.toJson() })

        // pageUrl and value come back as "" when they were unset
        fun fields(event: BaseEvent) = listOf(event.name, event.id, event.screenName.orEmpty(), event.elements, event.value.orEmpty(),
            event.time, event.createdAt, event.duration, "${event.properties}", "${event.internalProperties}", event.type, event.sourceType)
        // Events are compared as field lists, with properties as strings, because JSONObject does
        // not override equals.
        assertEquals(events.map(::fields), BaseEvent.fromJsonArray(json).map(::fields))

        // Dropping createdAt from one entry makes the whole array fail to parse.
        json.getJSONObject(1).remove("createdAt")
        assertThrows(JSONException::class.java) { BaseEvent.fromJsonArray(json) }
    }

    @Test
    fun checkResponseRoundTripsAndNeedsOptionsAndConsent() {
        val response = CheckResponse(
            "vid-1",
            CheckResponse.RecordingSettings(true, "http://writer", false),
            CheckResponse.AnalyticsSettings(true, "http://writer"),
            CheckResponse.SDKOptions("standard", 2, 100000, 720, 600, true),
            CheckResponse.Consent(ip = true)
        ).apply { ok = true }
        val json = response.toJson()

        val parsed = CheckResponse.fromJson(json)
        assertEquals(response, parsed)
        assertTrue(parsed.ok)

        // Without the recording and analytics blocks, parsing still succeeds and both permissions
        // read false.
        json.remove("recording")
        json.remove("analytics")
        val withoutBlocks = CheckResponse.fromJson(json)
        assertFalse(withoutBlocks.isRecordingAllowed())
        assertFalse(withoutBlocks.isAnalyticsAllowed())

        // Each case parses a fresh copy missing only options or only consent, so each of the two
        // is required on its own.
        assertThrows(JSONException::class.java) { CheckResponse.fromJson(JSONObject(json.toString()).apply { remove("options") }) }
        assertThrows(JSONException::class.java) { CheckResponse.fromJson(JSONObject(json.toString()).apply { remove("consent") }) }
    }

    @Test
    fun recordDataClosesAtStartPlusDuration() {
        // The end is start plus duration: 1,000 + 61,000 = 62,000 ms after the epoch, which is
        // 00:01:02. The index "2" parses to 2.
        val record = RecordData.fromRecordJSON("2", JSONObject().put("session_start", 1_000L).put("session_duration", 61_000L))

        assertEquals(RecordData(2, "1970-01-01T00:00:01.000Z", "1970-01-01T00:01:02.000Z"), record)
        assertThrows(JSONException::class.java) { RecordData.fromRecordJSON("2", JSONObject().put("session_start", 1_000L)) }
    }
}
