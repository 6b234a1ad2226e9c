/*
 * Wraps a list of strings in a JSONArray, keeping their order.
 */
package com.cyvazo.sdk.smartlook.util

import org.json.JSONArray

object ElementsJsonConverter {
    fun toJsonArray(elements: List<String>): JSONArray = JSONArray(elements)
}
