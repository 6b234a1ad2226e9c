package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import com.appsflyer.AppsFlyerLibCore
import com.appsflyer.AttributionListener
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer
import com.cyvazo.sdk.smartlook.interceptors.headers.AbstractHeaders
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedEvent
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.AttributionServer
import stubs.SdkServer

/** The example app's screen: one button. */
open class ExampleActivity : Activity() {
    lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The framework id gives the button the resource name button1, which StartTest expects as
        // the tapped element.
        button = Button(this).apply { id = android.R.id.button1; text = "Order" }
        setContentView(LinearLayout(this).apply { addView(button) })
    }
}

/**
 * The SDK in a small app, with Robolectric as the Android host and the stand-ins from stubs/ as
 * servers: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Port 0 picks a free port, which port() reads back. The key must match the one given to
        // start, or the check answers ok false.
        val sdkServer = SdkServer(0, "example-key")
        val lookupServer = AttributionServer(0, Path.of("stubs/links.txt"))
        val app = RuntimeEnvironment.getApplication()

        DependencyContainer.start(app, "example-key", "http://localhost:${sdkServer.port()}")
        awaitRequests()
        val tracker = DependencyContainer.getEventTracker()

        // The app's screen, and a tap on its button
        val screen = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val button = screen.get().button
        val location = IntArray(2).also { button.getLocationInWindow(it) }
        // A tap at the button's centre, down at 0 ms and up at 80 ms. The decor view passes it to
        // the window's callback first, as with a real touch.
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 80L)) {
            screen.get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, time, action,
                location[0] + button.width / 2f, location[1] + button.height / 2f, 0))
        }

        tracker.updateProps(JSONObject().put("plan", "pro"), false)
        tracker.trackEvent("purchase", JSONObject().put("item", "coffee").put("price", 3.5))
        val checkout = tracker.startTimedEvent("checkout")!!
        Thread.sleep(120)
        tracker.stopTimedEvent(checkout)
        // Every group has two headers, picked by group plus index: group 0 gives Accept and
        // Content-Type, and group 1 gives Content-Type and Cache-Control. The call started 90 ms
        // ago and took 90 ms.
        tracker.trackInterceptedEvent(InterceptedEvent(object : AbstractHeaders() {
            override fun getHeaderCount(group: Int) = 2
            override fun getHeaderName(group: Int, index: Int) = listOf("Accept", "Content-Type", "Cache-Control")[group + index]
            override fun getHeaderValue(group: Int, index: Int) = listOf("application/json", "application/json", "no-cache")[group + index]
            override val baseName = "example"
            override val mimeType = "application/json"
            override val statusCode = 200
            override val isSecure = true
            override val reasonPhrase = "OK"
            override val url = "https://api.example/menu"
        }, System.currentTimeMillis() - 90, 90))
        screen.pause().stop().destroy()

        tracker.flush(false, false, DependencyContainer.getSessionHandler().getSessionName())
        awaitRequests()
        println("The SDK server received:\n" + JSONObject(sdkServer.events()).toString(2))

        // The listener's result is handed over through a blocking queue, so poll can wait up to
        // ten seconds; it gives null if nothing came.
        val attribution = LinkedBlockingQueue<String>()
        AppsFlyerLibCore.registerAttributionListener(object : AttributionListener {
            override fun onAttributionReceived(attributionData: Map<String, String>) { attribution.add("$attributionData") }
            override fun onAttributionFailure(error: String) { attribution.add("failure: $error") }
        })
        AppsFlyerLibCore.setLookupServer("http://localhost:${lookupServer.port()}")
        AppsFlyerLibCore.handleDeepLink(app, Uri.parse("https://shop.example/promo?product=42"))
        println("Attribution of the deep link: " + attribution.poll(10, TimeUnit.SECONDS))

        sdkServer.stop()
        lookupServer.stop()
    }
}
