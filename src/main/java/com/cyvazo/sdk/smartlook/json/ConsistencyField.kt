package com.cyvazo.sdk.smartlook.json

/**
 * One field of a parsed reply: optional when it is read with opt..., so it may be missing.
 */
data class ConsistencyField(val name: String, val optional: Boolean)
