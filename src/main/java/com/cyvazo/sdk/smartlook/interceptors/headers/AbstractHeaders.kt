/*
 * Turns one group's headers into HeaderEntry lists. Subclasses supply a header count, names and
 * values by index. getHeaders walks indices from zero up to that count and drops excluded names.
 * Subclasses also expose status, URL, MIME type and security values.
 */
package com.cyvazo.sdk.smartlook.interceptors.headers

import com.cyvazo.sdk.smartlook.interceptors.model.HeaderEntry

abstract class AbstractHeaders {

    abstract fun getHeaderCount(group: Int): Int

    fun getName(): String {
        return baseName
    }

    // Every header except those listed in excludedHeaders is returned
    fun getHeaders(group: Int): List<HeaderEntry> {
        // getHeaderName is called twice for each kept index, once in the filter and once in the
        // map. A count of zero or less gives an empty list.
        return (0 until getHeaderCount(group)).filter {
            // Names match ignoring case, so "Content-Type" is left out the same as "content-type".
            excludedHeaders.none { excludedHeader ->
                excludedHeader.equals(getHeaderName(group, it), true)
            }
        }.map {
            HeaderEntry(
                name = getHeaderName(group, it),
                value = getHeaderValue(group, it)
            )
        }
    }

    companion object {
        private val excludedHeaders = listOf("content-type", "content-length")
    }

    abstract val baseName: String

    abstract fun getHeaderName(group: Int, index: Int): String

    abstract fun getHeaderValue(group: Int, index: Int): String

    abstract val mimeType: String

    abstract val statusCode: Int

    abstract val isSecure: Boolean

    abstract val reasonPhrase: String

    abstract val url: String
}
