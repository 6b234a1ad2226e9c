/*
 * Keeps user and session property JSON text in the SDK's private preferences file so it can be
 * loaded later. clearProperties removes both keys in one edit.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.Context
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer

object PreferenceStorage {
    private const val USER_PROPERTIES = "userProperties"
    private const val SESSION_PROPERTIES = "sessionProperties"

    /**
     * Fetched from the container's context on each use, so start must have set that context first
     * or access throws.
     */
    private val preferences
        get() = DependencyContainer.context.getSharedPreferences("smartlook_sdk", Context.MODE_PRIVATE)

    fun saveUserProperties(properties: String) =
        preferences.edit().putString(USER_PROPERTIES, properties).apply()

    fun saveSessionProperties(properties: String) =
        preferences.edit().putString(SESSION_PROPERTIES, properties).apply()

    /**
     * Returns null when nothing was saved or after clearProperties.
     */
    fun loadUserProperties(): String? = preferences.getString(USER_PROPERTIES, null)

    fun loadSessionProperties(): String? = preferences.getString(SESSION_PROPERTIES, null)

    fun clearProperties() =
        preferences.edit().remove(USER_PROPERTIES).remove(SESSION_PROPERTIES).apply()
}
