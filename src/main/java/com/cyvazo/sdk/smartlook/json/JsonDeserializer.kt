/*
 * Builds a T from a parsed JSONObject, the counterpart of toJson.
 */
package com.cyvazo.sdk.smartlook.json

import org.json.JSONObject

interface JsonDeserializer<T> {
    fun fromJson(json: JSONObject): T
}
