package com.cyvazo.sdk.smartlook.analytics.session.model

/**
 * selectorName is a view's id resource name such as "pkg:id/button".
 */
data class SelectorInfo(
    val id: String,
    val activityName: String,
    val viewName: String,
    val duration: Long,
    val selectorName: String
)
