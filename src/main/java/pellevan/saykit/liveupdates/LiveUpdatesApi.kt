/*
 * The live-updates payload and its parts, and the server calls that load and post the processed
 * event ids with the timer. JSON keys are the property names; unknown keys are ignored.
 */
package pellevan.saykit.liveupdates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import kotlin.time.Duration

/**
 * ignoreUnknownKeys lets payloads carry fields that none of these classes declare; the test
 * payload with an extra unknown key still decodes.
 */
internal val json = Json { ignoreUnknownKeys = true }

internal val jsonMediaType = "application/json".toMediaType()

class LiveUpdatesApi(
    private val client: OkHttpClient,
    url: HttpUrl,
) {
    // Both the GET and the POST use this one path; a base URL ending in a slash gives .../hashes.
    private val hashesUrl = url.newBuilder().addPathSegment("hashes").build()

    // Every property has a default, so an empty object {} decodes to all nulls and no events.
    @Serializable
    data class Response(
        val config: Config? = null,
        val adConfig: AdConfig? = null,
        val adInfo: AdInfo? = null,
        val events: List<Event> = emptyList(),
    )

    // enabled and timer have no defaults, so a config object lacking either fails to decode, and
    // with it the whole Response.
    @Serializable
    data class Config(
        val enabled: BooleanValue,
        val timer: DurationValue,
    )

    @Serializable
    data class AdConfig(
        val banner_floor_coef: Float? = null,
        val interstitial_reward_replace: Int? = null,
        val timers: List<Int>? = null,
        val timer1: Int? = null,
        val timer2: Int? = null,
        val timer3: Int? = null,
        val timer4: Int? = null,
        val interstitial_limit: Int? = null,
        val rewarded_limit: Int? = null,
        val interstitial_coef: Float? = null,
        val video_limit: Int? = null,
        val adsInterval: Int? = null,
        val groupName: String? = null,
        val groupTimer: Int? = null,
        val adGroupsPrimary: List<String>? = null,
        val adGroupsSecondary: List<String>? = null,
    )

    @Serializable
    data class AdInfo(
        val adUnitId: String? = null,
        val adNetwork: String? = null,
        val adRevenue: Double? = null,
        val currency: String? = null,
        val placement: String? = null,
        val format: String? = null,
    )

    // id and type are required; name defaults to empty and value and valueF to zero, so each event
    // may omit the fields it does not use.
    @Serializable
    data class Event(
        val id: String,
        val type: String,
        val name: String = "",
        val value: Int = 0,
        val valueF: Float = 0f,
    )

    // Answers null for an error status, such as the 404 the test server gives before the first
    // post, or for an I/O failure.
    suspend fun loadHashes(): HashesRequest? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(hashesUrl).build()).execute().use { response ->
                if (response.isSuccessful) json.decodeFromString<HashesRequest>(response.body!!.string()) else null
            }
        } catch (e: IOException) {
            null
        }
    }

    // The response is closed unread and its status is not checked; an I/O failure is thrown to the
    // caller.
    suspend fun postHashes(request: HashesRequest) {
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(request).toRequestBody(jsonMediaType)
            client.newCall(Request.Builder().url(hashesUrl).post(body).build()).execute().close()
        }
    }
}

@Serializable
data class BooleanValue(val value: Boolean)

/**
 * Duration goes through kotlinx.serialization's built-in serializer as an ISO-8601 string, e.g.
 * PT30S for 30 seconds.
 */
@Serializable
data class DurationValue(val value: Duration)

@Serializable
data class HashesRequest(
    val settings: Settings,
    val hashes: List<String>,
) {
    @Serializable
    data class Settings(val timer: DurationValue)
}
