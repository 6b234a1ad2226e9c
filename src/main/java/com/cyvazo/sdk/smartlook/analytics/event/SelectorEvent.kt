/*
 * Builds a selector event from SelectorInfo, keeping the info's id instead of the generated one.
 */
package com.cyvazo.sdk.smartlook.analytics.event

import com.cyvazo.sdk.smartlook.analytics.session.model.SelectorInfo
import com.cyvazo.sdk.smartlook.di.business.DIBusiness
import org.json.JSONObject

internal class SelectorEvent(
    type: String,
    selectorInfo: SelectorInfo,
    properties: JSONObject?
) : BaseEvent(name = "Selector", properties = properties) {

    init {
        this.type = type
        this.id = selectorInfo.id
        this.screenName = selectorInfo.activityName
        this.value = selectorInfo.viewName
        this.duration = selectorInfo.duration

        // Keeps the text after the last slash: "a/b/c" gives "c", text without a slash stays
        // whole, and a trailing slash gives "".
        val selectorName = selectorInfo.selectorName.split("/").last()

        // Elements go in the order selector name, view name, activity name, with null names as "",
        // appended to the empty list the base constructor created.
        this.elements.add(selectorName)
        this.elements.add(this.value.orEmpty())
        this.elements.add(this.screenName.orEmpty())
        this.time = System.currentTimeMillis() - DIBusiness.sessionHandler().sessionStartTime()
    }
}
