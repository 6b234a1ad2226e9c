/*
 * Defines the event record every analytics event type extends, and its JSON round trip. The short
 * constructor makes a live event: it generates an id, stamps createdAt and the session-relative
 * time, and records whether the cached session is in the background. Subclass init blocks run
 * after that constructor and overwrite the fields they need. The full constructor and fromJson
 * rebuild a stored event field by field without reading the clock or the session.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonConvertible
import com.cyvazo.sdk.smartlook.util.ElementsJsonConverter
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.asIterable
import com.cyvazo.sdk.smartlook.util.toStringList
import org.json.JSONArray
import org.json.JSONObject

open class BaseEvent : JsonConvertible {

    companion object : JsonDeserializer<BaseEvent> {
        /**
         * Remains the duration unless a subclass or the stored JSON supplies one.
         */
        const val UNSET_DURATION = -1L
        const val MOBILE_SOURCE_TYPE = "mobile"

        /**
         * Maps every element through fromJson, so one element that lacks a required key throws and
         * no list is returned.
         */
        fun fromJsonArray(eventsJson: JSONArray): List<BaseEvent> =
            eventsJson.asIterable().map { fromJson(it) }

        /**
         * Reads back the keys written by toJson. name, id, elements, time, createdAt, duration,
         * internalProps, type and sourceType are required, so a missing one throws
         * JSONException; pageUrl and value fall back to optString defaults, and props, which toJson
         * leaves out when null, to null.
         */
        override fun fromJson(json: JSONObject): BaseEvent {
            val name = json.getString("name")
            val id = json.getString("id")
            // optString gives an empty string, not null, for a missing key; since toJson leaves
            // out pageUrl and value when they are null, a null screenName or value reads back as
            // "".
            val screenName = json.optString("pageUrl")
            val elements = json.getJSONArray("elements").toStringList()
            val eventValue = json.optString("value")
            val timeStamp = json.getLong("time")
            val createdAt = json.getLong("createdAt")
            val duration = json.getLong("duration")
            val properties = json.optJSONObject("props")
            val internalProperties = json.getJSONObject("internalProps")
            val type = json.getString("type")
            val sourceType = json.getString("sourceType")

            return BaseEvent(name, id, screenName, elements, eventValue, timeStamp, createdAt,
                duration, properties, internalProperties, type, sourceType)
        }
    }

    /**
     * Used for events created now: the id is new, elements start empty for subclasses to fill, and
     * both helper calls below query the session handler.
     */
    constructor(name: String, properties: JSONObject?) {
        this.name = name
        this.id = IdGenerator.generateId()
        this.elements = mutableListOf()
        this.properties = properties

        // Property initializers declared below run before this body, so these calls overwrite the
        // defaults rather than being reset by them.
        setupTimestamps()
        createInternalProperties()
    }

    /**
     * Restores a stored event exactly as given, with no id generation, clock reads or session
     * lookups; eventValue is the only parameter with a default.
     */
    constructor(
        name: String,
        id: String,
        screenName: String,
        elements: List<String>,
        eventValue: String? = null,
        time: Long,
        createdAt: Long,
        duration: Long,
        properties: JSONObject?,
        internalProperties: JSONObject?,
        type: String,
        sourceType: String
    ) {

        this.name = name
        this.id = id
        this.screenName = screenName
        this.elements = elements.toMutableList()
        this.value = eventValue
        this.time = time
        this.createdAt = createdAt
        this.duration = duration
        this.properties = properties
        this.internalProperties = internalProperties
        this.type = type
        this.sourceType = sourceType
    }

    /**
     * These defaults hold only until a constructor body or subclass init block assigns them; type
     * "custom" is what isCustomEvent tests.
     */
    var name: String = ""
    var id: String = ""
    var duration: Long = UNSET_DURATION
    var type: String = "custom"
    var sourceType: String = MOBILE_SOURCE_TYPE
    var screenName: String? = null
    /**
     * lateinit because each constructor assigns it; both give a mutable list, which SelectorEvent
     * appends to.
     */
    lateinit var elements: MutableList<String>
    var value: String? = null
    var time: Long = 0
    var createdAt: Long = 0
    var properties: JSONObject? = null
    var internalProperties: JSONObject? = null

    fun isCustomEvent(): Boolean = type == "custom"

    private fun setupTimestamps() {
        createdAt = System.currentTimeMillis()

        //add timestamp to event json
        val timeStamp = DIBusiness.sessionHandler().sessionStartTime()
        // A session start of 0 leaves time at 0; otherwise time is milliseconds since session
        // start, e.g. start 1000 and now 4500 give 3500. The clock is read separately from
        // createdAt, so the two can differ slightly.
        time = if (timeStamp != 0L)
            System.currentTimeMillis() - timeStamp
        else
            timeStamp
    }

    private fun createInternalProperties() {
        internalProperties = JSONObject().apply {

            val eventSession = DIBusiness.sessionHandler().getMemoryCachedSession("")

            // Only the background flag is stored, as it stood when the event was built.
            put("isBackground", eventSession.isBackground())
        }
    }

    /**
     * org.json drops a key whose value is null, so null fields produce no key; fromJson requires
     * internalProps, so an event whose internalProperties is null does not read back.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("id", id)
        .put("pageUrl", screenName)
        .put("elements", ElementsJsonConverter.toJsonArray(elements))
        .put("value", value)
        .put("time", time)
        .put("createdAt", createdAt)
        .put("duration", duration)
        .put("props", properties)
        .put("internalProps", internalProperties)
        .put("type", type)
        .put("sourceType", sourceType)

    override fun toString(): String {
        return "Event{" +
                "createdAt=" + createdAt +
                ", time=" + time +
                ", name='" + name + '\'' +
                ", properties=" + properties +
                ", internalProps=" + internalProperties +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                '}'
    }
}
