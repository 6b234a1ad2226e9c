/*
 * Robolectric tests of deep-link attribution. The listener registered in init queues each outcome:
 * a copy of the map on success, or the error text on failure. next() waits up to ten seconds for
 * one outcome, and stored() parses the JSON saved under deeplinkAttribution in the library's
 * preferences file. One test calls the lookup callback directly, and the other runs handleDeepLink
 * against a local stub server.
 */
package com.cyvazo.sdk.smartlook

import android.content.Context
import android.net.Uri
import com.appsflyer.AppsFlyerLibCore
import com.appsflyer.AttributionListener
import java.lang.ref.WeakReference
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AttributionServer

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val received = LinkedBlockingQueue<Any>()

    init {
        AppsFlyerLibCore.registerAttributionListener(object : AttributionListener {
            // Copied so the queued map keeps the values it had when it arrived.
            override fun onAttributionReceived(attributionData: Map<String, String>) { received.add(HashMap(attributionData)) }
            override fun onAttributionFailure(error: String) { received.add(error) }
        })
    }

    @After
    fun tearDown() = AppsFlyerLibCore.registerAttributionListener(null)

    private fun stored() = JSONObject(context.getSharedPreferences("com.appsflyer", Context.MODE_PRIVATE).getString("deeplinkAttribution", "{}")!!)

    /**
     * poll gives null on timeout, so a missing result fails the assert instead of hanging.
     */
    private fun next() = received.poll(10, TimeUnit.SECONDS)

    @Test
    fun theLookupCallbackMergesStoresAndHandsOnOrReportsFailure() {
        // Created by reflection with isAccessible set, and seeded like the map handleDeepLink
        // builds from a link.
        val callback = Class.forName("com.appsflyer.DeepLinkAttributionCallback")
            .getDeclaredConstructor(Map::class.java, WeakReference::class.java)
            .apply { isAccessible = true }
            .newInstance(mutableMapOf("link" to "app://open", "campaign" to "old"), WeakReference(context)) as com.appsflyer.internal.AttributionLookup.Callback

        callback.ɩ(mapOf("campaign" to "spring", "media_source" to "email"))
        val expected = mapOf("link" to "app://open", "campaign" to "spring", "media_source" to "email")
        // campaign from the lookup replaces old, link stays, and media_source is added.
        assertEquals(expected, next())
        assertEquals(expected, stored().let { json -> json.keys().asSequence().associateWith { json.getString(it) } })

        callback.ı("lookup failed")
        assertEquals("lookup failed", next())
    }

    @Test
    fun aDeepLinkIsLookedUpOnTheLookupServer() {
        val server = AttributionServer(0, Path.of("stubs/links.txt"))
        try {
            AppsFlyerLibCore.setLookupServer("http://localhost:${server.port()}")
            AppsFlyerLibCore.handleDeepLink(context, Uri.parse("https://shop.example/promo?product=42"))
            val data = next() as Map<*, *>
            assertEquals("https://shop.example/promo?product=42", data["link"])
            assertEquals("42", data["product"])
            assertEquals("winter_sale", data["campaign"])
            assertEquals("https://shop.example/promo?product=42", stored().getString("link"))

            AppsFlyerLibCore.handleDeepLink(context, Uri.parse("https://shop.example/unknown"))
            // A 404 reply becomes "HTTP ", the status, ": " and the body, as built by
            // AttributionLookup.
            assertEquals("HTTP 404: unknown link: https://shop.example/unknown", next())
        } finally {
            server.stop()
        }
    }
}
