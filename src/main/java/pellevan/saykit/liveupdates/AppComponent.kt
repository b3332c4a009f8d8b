/*
 * What the interactor reads from its dependencies, and the component that builds them around one
 * HTTP client and the live-updates server's URL.
 */
package pellevan.saykit.liveupdates

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface LiveUpdatesDeps {
    val log: Logger
    val analytics: Analytics
    val logger: EventLogger
    val api: LiveUpdatesApi
}

interface AppComponent : LiveUpdatesDeps

class AppComponentImpl(
    url: HttpUrl,
    firebase: FirebaseAnalytics,
    meta: AppEventsLogger,
) : AppComponent {
    val client = OkHttpClient()
    override val log: Logger = LoggerFactory.getLogger("SayKit")
    override val analytics = Analytics(client, url)
    override val logger = EventLogger(EventLogger.Dependencies(analytics, FirebaseLogger(firebase), MetaLogger(meta)))
    override val api = LiveUpdatesApi(client, url)
}
