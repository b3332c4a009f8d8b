/*
 * Analytics tracking to the live-updates server, and the loggers that forward server events to
 * Firebase and Meta.
 */
package pellevan.saykit.liveupdates

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Posts tracking events as JSON to the server's track path; each call stands alone and nothing is
 * returned to the caller.
 */
class Analytics(
    private val client: OkHttpClient,
    url: HttpUrl,
) {
    private val trackUrl = url.newBuilder().addPathSegment("track").build()

    fun track(name: String, value: String? = null, extra: String? = null) {
        val body = buildJsonObject {
            put("name", name)
            // A null value or extra is written as JSON null, so the body always carries all three
            // keys.
            put("value", value)
            put("extra", extra)
        }.toString().toRequestBody(jsonMediaType)
        // enqueue runs the call on OkHttp's dispatcher threads; a failure is dropped and a
        // response is only closed, which releases its connection.
        client.newCall(Request.Builder().url(trackUrl).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}

class EventLogger(val dependencies: Dependencies) {
    class Dependencies(
        val analytics: Analytics,
        val firebase: Any,
        val meta: Any,
    )

    /**
     * Each server event becomes one sk_live_event track call, with the event's id as value and its
     * type as extra.
     */
    fun track(event: LiveUpdatesApi.Event) {
        dependencies.analytics.track("sk_live_event", value = event.id, extra = event.type)
    }

    /**
     * Passes amount as the value to sum, with fb_currency set to USD in the parameters.
     */
    fun sendMetaEventUsd(name: String, amount: Double) {
        val params = Bundle()
        params.putString("fb_currency", "USD")
        (dependencies.meta as MetaLogger).logEvent(name, amount, params)
    }

    fun purchase(amount: Double) {
        sendMetaEventUsd("fb_mobile_purchase", amount)
    }
}

class MetaLogger(private val appEvents: AppEventsLogger) {
    fun logEvent(name: String, valueToSum: Double, params: Bundle?) {
        appEvents.logEvent(name, valueToSum, params)
    }

    /**
     * Parameters come before the name here, the reverse of the SDK call it forwards to.
     */
    fun logSimpleEvent(params: Bundle?, name: String) {
        appEvents.logEvent(name, params)
    }
}

class FirebaseLogger(val analytics: FirebaseAnalytics)
