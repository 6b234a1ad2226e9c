/*
 * Base for server replies; ok starts false until something sets it.
 */
package com.cyvazo.sdk.smartlook.network.model

open class BaseResponse {
    var ok: Boolean = false
}
