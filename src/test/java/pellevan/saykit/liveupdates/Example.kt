/*
 * Runs the library once against a live-updates server: loads its payload, hands it to the
 * interactor and prints every message published on `events`.
 */
package pellevan.saykit.liveupdates

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

fun main(args: Array<String>) = runBlocking {
    val url = args[0].toHttpUrl()
    val component = AppComponentImpl(url, FirebaseAnalytics(), AppEventsLogger())
    val interactor = LiveUpdatesInteractor(component)
    val printer = launch(start = CoroutineStart.UNDISPATCHED) {
        interactor.events.collect { println("[Example] $it") }
    }
    ReadSourceLambda(5000, "live_updates", url.resolve("live_updates")!!)()?.let { interactor.handle(it) }
    printer.cancel()
    // Lets the tracking calls still in flight finish, then lets the program end.
    component.client.dispatcher.executorService.shutdown()
}
