/*
 * Drives LiveUpdatesInteractor end to end under Robolectric. Each test starts the stub server on a
 * free port. handle then writes a payload file, loads it through ReadSourceLambda and passes the
 * parsed response to a fresh interactor, while collecting what the interactor publishes on events.
 * The Firebase and Meta stubs are test fields shared by every handle call in one test, so their
 * recorded events add up across calls. The server, and with it the stored /hashes body, is created
 * in @Before and stopped in @After.
 */
package pellevan.saykit.liveupdates

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.startServer
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class LiveUpdatesInteractorTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit builds a new instance for each test method, so these recorded lists start empty in
     * each test.
     */
    private val firebase = FirebaseAnalytics()
    private val meta = AppEventsLogger()
    private lateinit var payload: File
    private lateinit var server: HttpServer
    private lateinit var url: HttpUrl

    @Before
    fun serve() {
        payload = folder.newFile()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        server = startServer(payload, 0)
        // The trailing slash puts the hashes and track paths, and resolve("live_updates"),
        // directly under the root.
        url = "http://127.0.0.1:${server.address.port}/".toHttpUrl()
    }

    @After
    fun stop() = server.stop(0)

    /** Serves [json], loads it and hands it to a new interactor; returns what it published. */
    private fun handle(json: String): List<Any> = runBlocking {
        // The server reads this file on every request, so rewriting it changes the next load.
        payload.writeText(json)
        val interactor = LiveUpdatesInteractor(AppComponentImpl(url, firebase, meta))
        val published = mutableListOf<Any>()
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // subscribed before handle publishes anything.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { interactor.events.toList(published) }
        interactor.handle(ReadSourceLambda(5000, "test", url.resolve("live_updates")!!)()!!)
        // Cancelling ends toList, and published keeps whatever arrived by then.
        collector.cancel()
        published
    }

    @Test
    fun configPublishesTimerOrZeroWhenDisabled() {
        assertEquals(
            listOf(TimerEvent(30.seconds), AdsInterval(null)),
            handle("""{"config": {"enabled": {"value": true}, "timer": {"value": "PT30S"}}}"""),
        )
        // A disabled config still publishes a timer, set to zero, and AdsInterval(null) follows
        // even without an adConfig.
        assertEquals(
            listOf(TimerEvent(Duration.ZERO), AdsInterval(null)),
            handle("""{"config": {"enabled": {"value": false}, "timer": {"value": "PT30S"}}}"""),
        )
    }

    @Test
    fun adConfigPublishesAcceptedValuesOnly() {
        assertEquals(
            listOf(
                ServerAdsTimers(10, 20, 30, 40),
                InterstitialReward(RewardReplaceMode.REPLACE),
                BannerFloor(0.8f),
                AdsLimits(5, 3, 1.5f, 2),
                AdsInterval(60),
                ServerAdsGroup("A", 120, listOf("a1"), listOf("b1")),
            ),
            handle(
                """{"adConfig": {"timers": [10, 20, 30, 40], "timer1": 10, "timer2": 20, "timer3": 30,
                "timer4": 40, "interstitial_reward_replace": 1, "banner_floor_coef": 0.8, "interstitial_limit": 5,
                "rewarded_limit": 3, "interstitial_coef": 1.5, "video_limit": 2, "adsInterval": 60, "groupName": "A",
                "groupTimer": 120, "adGroupsPrimary": ["a1"], "adGroupsSecondary": ["b1"]}}""",
            ),
        )
        // Three timers instead of four, reward mode 2 and a zero floor each publish nothing.
        assertEquals(
            listOf(AdsInterval(null)),
            handle("""{"adConfig": {"timers": [10, 20, 30], "interstitial_reward_replace": 2, "banner_floor_coef": 0}}"""),
        )
    }

    @Test
    fun adInfoPublishesItsFields() {
        assertEquals(
            listOf(AdsInterval(null), AdInfoEvent("unit1", "net", 0.01, "USD", "main", "banner")),
            handle(
                """{"adInfo": {"adUnitId": "unit1", "adNetwork": "net", "adRevenue": 0.01, "currency": "USD",
                "placement": "main", "format": "banner"}}""",
            ),
        )
        assertEquals(listOf(AdsInterval(null)), handle("{}"))
    }

    @Test
    fun serverEventsAreForwardedByTypeOncePerId() {
        // The trailing id "1" repeats an earlier id and must not reach Firebase; id 7 has no name
        // and is not expected there either.
        handle(
            """{"events": [{"id": "1", "type": "fire_event", "name": "level", "value": 3},
            {"id": "2", "type": "fire_event_usd", "name": "spend", "valueF": 1.5},
            {"id": "3", "type": "meta_event", "name": "view", "value": 5},
            {"id": "4", "type": "meta_event_usd", "name": "offer", "value": 7},
            {"id": "5", "type": "meta_purchase", "valueF": 2.5},
            {"id": "6", "type": "meta_event", "name": "open"},
            {"id": "7", "type": "fire_event", "value": 4},
            {"id": "1", "type": "fire_event", "name": "again"}]}""",
        )
        assertEquals(listOf("level", "spend"), firebase.events.map { it.first })
        // getInt and getFloat give 0 for a value stored under another type.
        assertEquals(3, firebase.events[0].second!!.getInt("value"))
        assertEquals(1.5f, firebase.events[1].second!!.getFloat("value"))
        assertEquals("USD", firebase.events[1].second!!.getString("currency"))
        // meta_event with value 5 logs a summed value and no currency, while "open" with the
        // default value 0 becomes a simple event with a null value; the USD types carry
        // fb_currency.
        assertEquals(
            listOf(
                Triple("view", 5.0, null),
                Triple("offer", 7.0, "USD"),
                Triple("fb_mobile_purchase", 2.5, "USD"),
                Triple("open", null, null),
            ),
            meta.events.map { Triple(it.first, it.second, it.third?.getString("fb_currency")) },
        )
    }

    @Test
    fun processedIdsAndTimerComeBackFromTheServer() {
        val json = """{"config": {"enabled": {"value": true}, "timer": {"value": "PT30S"}},
            "events": [{"id": "a", "type": "fire_event", "name": "one"}, {"id": "b", "type": "meta_event", "name": "two"}]}"""
        // The server keeps no ids yet, so /hashes answers 404.
        assertEquals(listOf(TimerEvent(30.seconds), AdsInterval(null)), handle(json))
        assertEquals(1 to 1, firebase.events.size to meta.events.size)

        // A fresh interactor given the same payload forwards nothing new, so the processed ids are
        // kept on the server, not in the interactor.
        handle(json)
        assertEquals(1 to 1, firebase.events.size to meta.events.size)
        // The ids come back in payload order, together with the config timer.
        assertEquals(
            HashesRequest(HashesRequest.Settings(DurationValue(30.seconds)), listOf("a", "b")),
            runBlocking { AppComponentImpl(url, firebase, meta).api.loadHashes() },
        )
    }
}
