/*
 * Implemented by types that build their own JSONObject form, such as InterceptedEvent.
 */
package com.cyvazo.sdk.smartlook.json

import org.json.JSONObject

interface JsonConvertible {
    fun toJson(): JSONObject
}
