/*
 * Shared components: the source loader that ReadSourceLambda uses, and readSource, which parses a
 * loaded payload.
 */
package pellevan.saykit.liveupdates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object Components {
    val sourceLoader = SourceLoader(OkHttpClient())
}

/**
 * Loads sources over HTTP. A successful body is kept under its key, and given back for that key
 * when a later load fails, times out or answers an error status.
 */
class SourceLoader(private val client: OkHttpClient) {
    private val kept = ConcurrentHashMap<String, String>()

    suspend fun load(timeout: Long, key: String, url: HttpUrl): String? = withContext(Dispatchers.IO) {
        try {
            client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build()
                .newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body!!.string().also { kept[key] = it } else kept[key]
                }
        } catch (e: IOException) {
            kept[key]
        }
    }
}

fun readSource(source: String?): LiveUpdatesApi.Response? =
    source?.let { json.decodeFromString<LiveUpdatesApi.Response>(it) }
