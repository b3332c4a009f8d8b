/*
 * Checks that ReadSourceLambda decodes a served payload despite an unknown key, and that it
 * returns the body kept under the same key once the path answers 404 or the server is stopped.
 */
package pellevan.saykit.liveupdates

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import server.startServer

class ReadSourceLambdaTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun returnsTheServedPayloadOrTheOneKeptUnderItsKey() = runBlocking {
        val payload = folder.newFile()
        payload.writeText("""{"adInfo": {"adUnitId": "unit1"}, "unknown": 1}""")
        val server = startServer(payload, 0)
        val url = "http://127.0.0.1:${server.address.port}/live_updates".toHttpUrl()
        val expected = LiveUpdatesApi.Response(adInfo = LiveUpdatesApi.AdInfo(adUnitId = "unit1"))

        assertEquals(expected, ReadSourceLambda(5000, "sources", url)())
        // /hashes answers 404 before anything is posted there.
        assertEquals(expected, ReadSourceLambda(5000, "sources", url.resolve("hashes")!!)())
        server.stop(0)
        // The stopped server refuses connections, so the body kept under "sources" comes back.
        assertEquals(expected, ReadSourceLambda(5000, "sources", url)())
        // Nothing was ever kept under "other", so the failed load gives null.
        assertNull(ReadSourceLambda(5000, "other", url)())
    }
}
