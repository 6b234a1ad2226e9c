/*
 * A header name paired with its value; data class equality compares both fields.
 */
package com.cyvazo.sdk.smartlook.interceptors.model

data class HeaderEntry(val name: String, val value: String)
