/*
 * Wraps a mutable list of analytics events as one request model.
 */
package com.cyvazo.sdk.smartlook.network.model

import com.cyvazo.sdk.smartlook.analytics.event.BaseEvent

data class EventsRequest(var events: ArrayList<BaseEvent>)
