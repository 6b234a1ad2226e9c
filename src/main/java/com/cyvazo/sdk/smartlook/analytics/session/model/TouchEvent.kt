package com.cyvazo.sdk.smartlook.analytics.session.model

/**
 * One touch: its position in the window and its time (uptime milliseconds).
 */
data class TouchEvent(val x: Float, val y: Float, val time: Long)
