/*
 * Models the JSON reply of a check call and turns it back into JSON. The companion's fromJson
 * builds the outer object, hands each nested block to that nested type's own fromJson, and then
 * sets the inherited ok flag; toJson walks the same tree back out. The recording and analytics
 * blocks may be absent and become null, while options and consent must be present. Each nested
 * companion also lists its keys in a CONSISTENCY_LIST.
 */
package com.cyvazo.sdk.smartlook.network.model

import com.cyvazo.sdk.smartlook.json.ConsistencyField
import com.cyvazo.sdk.smartlook.json.JsonConvertible
import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

data class CheckResponse(
    val vid: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
) : BaseResponse(), JsonConvertible {

    /**
     * Keys mirror those read by fromJson; org.json's put with a null value stores no mapping, so a
     * null vid, recording or analytics is left out rather than written as null.
     */
    override fun toJson(): JSONObject =
        JSONObject().apply {
            put("ok", ok)
            put("vid", vid)
            put("recording", recording?.toJson())
            put("analytics", analytics?.toJson())
            put("options", options.toJson())
            put("consent", consent.toJson())
        }

    /**
     * A missing recording block counts as not allowed, the same as one whose ok is false.
     */
    fun isRecordingAllowed(): Boolean = recording?.ok == true

    fun isAnalyticsAllowed(): Boolean = analytics?.ok == true

    companion object : JsonDeserializer<CheckResponse> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): CheckResponse {
            // The opt lookups return null when a block is absent, so recording and analytics stay
            // optional; the get lookups throw JSONException if options or consent is missing.
            val recordingJson = json.optJSONObject("recording")
            val analyticsJson = json.optJSONObject("analytics")
            val optionsJson = json.getJSONObject("options")
            val consentJson = json.getJSONObject("consent")

            // A missing vid becomes null through the null fallback of optString.
            return CheckResponse(
                json.optString("vid", null),
                recordingJson?.let { RecordingSettings.fromJson(it) },
                analyticsJson?.let { AnalyticsSettings.fromJson(it) },
                SDKOptions.fromJson(optionsJson),
                Consent.fromJson(consentJson)
            ).apply {
                // ok belongs to BaseResponse rather than the constructor, so it can only be set
                // after construction; it takes no part in the data class's equals, hashCode or
                // copy. A missing ok reads as false.
                this.ok = json.optBoolean("ok", false)
            }
        }
    }

    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonConvertible {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject =
            JSONObject().apply {
                put("ok", ok)
                put("writerHost", writerHost)
                // A null sensitive is written as false, so a round trip turns null into false.
                put("sensitive", sensitive ?: false)
            }

        companion object : JsonDeserializer<RecordingSettings> {
            /**
             * Only the keys flagged true here are read in fromJson with an opt call and a default;
             * the others are read with get and must be present.
             */
            val CONSISTENCY_LIST = listOf(
                ConsistencyField("ok", false),
                ConsistencyField("writerHost", false),
                ConsistencyField("sensitive", true)
            )

            @Throws(JSONException::class)
            override fun fromJson(json: JSONObject): RecordingSettings {
                // A missing ok or writerHost throws JSONException; optBoolean gives false for an
                // absent sensitive, so this path never yields null.
                return RecordingSettings(
                    json.getBoolean("ok"),
                    json.getString("writerHost"),
                    json.optBoolean("sensitive")
                )
            }
        }
    }

    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String
    ) : JsonConvertible {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject =
            JSONObject().apply {
                put("ok", ok)
                put("writerHost", writerHost)
            }

        companion object : JsonDeserializer<AnalyticsSettings> {
            /**
             * Both keys are flagged false, matching the get calls in fromJson.
             */
            val CONSISTENCY_LIST = listOf(
                ConsistencyField("ok", false),
                ConsistencyField("writerHost", false)
            )

            @Throws(JSONException::class)
            override fun fromJson(json: JSONObject): AnalyticsSettings {
                return AnalyticsSettings(
                    json.getBoolean("ok"),
                    json.getString("writerHost")
                )
            }
        }
    }

    data class SDKOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean
    ) : JsonConvertible {

        @Throws(JSONException::class)
        override fun toJson(): JSONObject =
            JSONObject().apply {
                put("storeGroup", storeGroup)
                put("mobileFramerate", mobileFramerate)
                put("mobileBitrate", mobileBitrate)
                put("mobileTargetHeight", mobileTargetHeight)
                put("maxRecordDuration", maxRecordDuration)
                put("mobileData", mobileData)
            }

        companion object : JsonDeserializer<SDKOptions> {
            val CONSISTENCY_LIST = listOf(
                ConsistencyField("storeGroup", false),
                ConsistencyField("mobileFramerate", false),
                ConsistencyField("mobileBitrate", false),
                ConsistencyField("mobileTargetHeight", false),
                ConsistencyField("maxRecordDuration", false),
                ConsistencyField("mobileData", false)
            )

            @Throws(JSONException::class)
            override fun fromJson(json: JSONObject): SDKOptions {
                // Every option is required; each get call throws JSONException when its key is
                // missing or cannot be coerced.
                return SDKOptions(
                    json.getString("storeGroup"),
                    json.getInt("mobileFramerate"),
                    json.getInt("mobileBitrate"),
                    json.getInt("mobileTargetHeight"),
                    json.getInt("maxRecordDuration"),
                    json.getBoolean("mobileData")
                )
            }
        }
    }

    data class Consent(
        val ip: Boolean = false,
        val api: Boolean = false,
        val forms: Boolean = false
    ) : JsonConvertible {
        @Throws(JSONException::class)
        override fun toJson(): JSONObject =
            JSONObject().apply {
                put("ip", ip)
                put("api", api)
                put("forms", forms)
            }

        companion object : JsonDeserializer<Consent> {
            /**
             * All three keys are flagged true, matching the optBoolean reads below.
             */
            val CONSISTENCY_LIST = listOf(
                ConsistencyField("ip", true),
                ConsistencyField("api", true),
                ConsistencyField("forms", true)
            )

            /**
             * This never throws for missing keys: each absent flag becomes false, the same as the
             * constructor defaults, so an empty object gives Consent().
             */
            override fun fromJson(json: JSONObject): Consent {
                return Consent(
                    json.optBoolean("ip", false),
                    json.optBoolean("api", false),
                    json.optBoolean("forms", false)
                )
            }
        }
    }
}
