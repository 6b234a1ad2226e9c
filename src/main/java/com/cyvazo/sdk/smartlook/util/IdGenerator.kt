/*
 * Random UUID text used for session, screen, selector and file names.
 */
package com.cyvazo.sdk.smartlook.util

import java.util.UUID

object IdGenerator {
    fun generateId(): String = UUID.randomUUID().toString()
}
