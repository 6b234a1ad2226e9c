package com.cyvazo.sdk.smartlook.util

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every element must be an object, or getJSONObject throws.
 */
fun JSONArray.asIterable(): Iterable<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }

@Suppress("DEPRECATION")
fun Bundle?.toJsonObject(): JSONObject? {
    this ?: return null
    // wrap converts arrays and collections; a value it cannot convert becomes null, and put then
    // leaves the key out.
    return JSONObject().also { json -> keySet().forEach { json.put(it, JSONObject.wrap(get(it))) } }
}

/**
 * Copy that keeps only plain values (strings, numbers, booleans).
 */
fun JSONObject.toLegalSmartlookObject(): JSONObject = JSONObject().also { legal ->
    keys().forEach { key ->
        val value = opt(key)
        // Nested objects, arrays and JSON nulls are left out.
        if (value is String || value is Number || value is Boolean) legal.put(key, value)
    }
}

/**
 * Merges in list order, skipping nulls; without overwrite, a key keeps its earliest value.
 */
fun List<JSONObject?>.toMergedJsonObject(overwrite: Boolean): JSONObject =
    JSONObject().also { merged -> filterNotNull().forEach { merged.addKeys(it, overwrite) } }

/**
 * Copy of the receiver (empty when null) with the keys of props added; values already there are
 * replaced only with overwrite.
 */
fun JSONObject?.updateBy(props: JSONObject, overwrite: Boolean): JSONObject =
    (if (this == null) JSONObject() else JSONObject(toString())).also { it.addKeys(props, overwrite) }

/**
 * Without overwrite, a key already present keeps its value, e.g. plan=free stays when props has
 * plan=pro.
 */
private fun JSONObject.addKeys(props: JSONObject, overwrite: Boolean) =
    props.keys().forEach { key -> if (overwrite || !has(key)) put(key, props.get(key)) }
