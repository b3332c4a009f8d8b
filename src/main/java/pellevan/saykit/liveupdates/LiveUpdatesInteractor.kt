/*
 * Turns live-update payloads into typed messages on a shared flow and forwards server-sent events
 * to analytics backends. Ad config, server config and ad info each go through a handler that
 * checks its fields, logs and tracks bad values, and emits events only for accepted ones.
 * Processed event ids are kept in `hashes` so an event is handled once; `refreshHashes` loads ids
 * and timer from the api, and `sendHashes` posts them back. The `enabled` and `timer` state set by
 * `handleConfig` decides the duration that `emitTimer` publishes.
 */
package pellevan.saykit.liveupdates

import android.os.Bundle
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class LiveUpdatesInteractor(
    dependencies: AppComponentImpl
) : LiveUpdatesDeps,
    AppComponent by dependencies {

    /**
     * Created with no replay or buffer, so `emit` suspends until every current subscriber takes
     * the value, and a value emitted while nobody collects is lost.
     */
    val events = MutableSharedFlow<Any>()

    private val mutex = Mutex()

    private var enabled = true
    private var timer = 15.seconds
    /**
     * Ids of events already processed; read by `processEvents` and replaced as a whole by
     * `refreshHashes`.
     */
    private var hashes: List<String> = emptyList()
    /**
     * Timers from the last accepted `handleServerAdsGroup` call; null until the first one, and
     * reported as the previous value in analytics.
     */
    private var adGroups: List<Int>? = null

    init {
        log.info("[LiveUpdates][Interactor] enabled=$enabled, timer=$timer, hashes=$hashes")
    }

    suspend fun handle(response: LiveUpdatesApi.Response) {
        mutex.withLock {
            refreshHashes()
            handleConfig(response.config)
            handleAdConfig(response.adConfig)
            emitAdInfo(response.adInfo)
            processEvents(response.events)
            sendHashes()
        }
    }

    private suspend fun handleBannerFloor(value: LiveUpdatesApi.AdConfig?) {
        // A missing config or coefficient returns without logging.
        val bannerFloorCoef = value?.banner_floor_coef ?: return

        // Zero or negative values are only reported; for example 0 gives a warning, while 0.8
        // emits BannerFloor(0.8).
        if (bannerFloorCoef <= 0f) {
            val message = "[LiveUpdates][Interactor][adConfig] banner_floor_coef=$bannerFloorCoef"
            log.warn(message)
            analytics.track("sk_warning", value = message)
        } else {
            events.emit(BannerFloor(coef = bannerFloorCoef))
        }
    }

    private suspend fun handleInterstitialReward(value: LiveUpdatesApi.AdConfig?) {
        val interstitialRewardReplace = value?.interstitial_reward_replace ?: return

        // Only 0 and 1 map to a replace mode; for example 2 is tracked as an exception and nothing
        // is emitted.
        if (interstitialRewardReplace !in 0..1) {
            val message = "[LiveUpdates][Interactor][adConfig] Invalid value interstitial_reward_replace=$interstitialRewardReplace"
            log.error(message)
            analytics.track("sk_exception", value = message)
            return
        }

        events.emit(
            InterstitialReward(
                rewardReplaceMode = RewardReplaceMode.fromValue(interstitialRewardReplace)
            )
        )
    }

    /**
     * Each event whose id is not yet recorded is tracked, dispatched by type, then recorded. A
     * repeated id later in the same list is therefore skipped too.
     */
    private fun processEvents(events: List<LiveUpdatesApi.Event>) {
        for (event in events) {
            if (event.id !in hashes) {
                logger.track(event)

                when (event.type) {
                    "meta_purchase" -> {
                        // The float value wins over the integer one: valueF=0, value=3 logs a
                        // purchase of 3.0, and both zero log no purchase, though the event is
                        // still tracked and recorded.
                        if (event.valueF > 0) {
                            logger.purchase(event.valueF.toDouble())
                        } else if (event.value > 0) {
                            logger.purchase(event.value.toDouble())
                        }
                    }

                    else -> {
                        // Types other than the four below, and named types with an empty name, are
                        // only tracked and recorded.
                        if (event.name.isNotEmpty()) {
                            when (event.type) {
                                "fire_event" -> {
                                    when {
                                        // Sends a "value" param from valueF if positive, else from
                                        // value if positive, else no params.
                                        event.valueF > 0 -> sendFirebaseEvent(
                                            logger,
                                            name = event.name,
                                            params = mapOf("value" to event.valueF)
                                        )

                                        event.value > 0 -> sendFirebaseEvent(
                                            logger,
                                            name = event.name,
                                            params = mapOf("value" to event.value)
                                        )

                                        else -> sendFirebaseEvent(logger, name = event.name)
                                    }
                                }

                                "fire_event_usd" -> {
                                    when {
                                        event.valueF > 0 -> sendFirebaseEvent(
                                            logger,
                                            name = event.name,
                                            params = mapOf("value" to event.valueF, "currency" to "USD")
                                        )

                                        event.value > 0 -> sendFirebaseEvent(
                                            logger,
                                            name = event.name,
                                            params = mapOf("value" to event.value, "currency" to "USD")
                                        )

                                        else -> sendFirebaseEvent(logger, name = event.name)
                                    }
                                }

                                "meta_event" -> {
                                    when {
                                        // Unlike fire_event, a non-positive value falls through to
                                        // a simple event. For example valueF=0, value=5 logs the
                                        // event with 5.0, and valueF=0, value=0 logs a simple
                                        // event.
                                        event.valueF > 0 -> (logger.dependencies.meta as MetaLogger).logEvent(
                                            event.name,
                                            event.valueF.toDouble(),
                                            null
                                        )

                                        event.value <= 0 -> (logger.dependencies.meta as MetaLogger).logSimpleEvent(
                                            null,
                                            event.name
                                        )

                                        else -> (logger.dependencies.meta as MetaLogger).logEvent(
                                            event.name,
                                            event.value.toDouble(),
                                            null
                                        )
                                    }
                                }

                                "meta_event_usd" -> {
                                    when {
                                        // Same value choice as meta_event, but a positive amount
                                        // goes through the USD path.
                                        event.valueF > 0 -> logger.sendMetaEventUsd(
                                            name = event.name,
                                            amount = event.valueF.toDouble()
                                        )

                                        event.value <= 0 -> (logger.dependencies.meta as MetaLogger).logSimpleEvent(
                                            null,
                                            event.name
                                        )

                                        else -> logger.sendMetaEventUsd(
                                            name = event.name,
                                            amount = event.value.toDouble()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Recorded after dispatch, so a dispatch that throws leaves the id unrecorded.
                hashes = hashes + event.id
            }
        }
    }

    // Converts the params to a Bundle and logs the event to Firebase Analytics
    private fun sendFirebaseEvent(eventLogger: EventLogger, name: String, params: Map<String, Any>? = null) {
        // The event logger's firebase dependency must be a FirebaseLogger, or the cast throws.
        val firebase = eventLogger.dependencies.firebase as FirebaseLogger
        if (params == null) {
            firebase.analytics.logEvent(name, null)
            return
        }
        val bundle = Bundle()
        for ((key, value) in params) {
            // Float, Int and String values keep their type. Any other type is stored as a null
            // string under its key.
            when (value) {
                is Float -> bundle.putFloat(key, value)
                is Int -> bundle.putInt(key, value)
                is String -> bundle.putString(key, value)
                else -> bundle.putString(key, null)
            }
        }
        firebase.analytics.logEvent(name, bundle)
    }

    private suspend fun emitTimer() {
        // Publishes zero when updates are disabled or the timer is not positive; for example
        // enabled=false with 15s gives Duration.ZERO.
        val duration =
            if (enabled && timer > Duration.ZERO) timer
            else Duration.ZERO
        events.emit(TimerEvent(duration = duration))
    }

    private suspend fun handleServerAdsGroup(value: LiveUpdatesApi.AdConfig?) {
        val timers = value?.timers ?: return
        // Valid when there are four timers and either all are -1 or none is negative
        if (timers.size != 4 || !(timers.all { it == -1 } || timers.all { it >= 0 })) {
            val message = "[LiveUpdates][Interactor][adConfig] timers=${timers.joinToString(separator = ",")}"
            log.warn(message)
            analytics.track("sk_warning", value = message)
            return
        }

        // Tracked before `adGroups` is overwritten, so `extra` carries the previous accepted
        // timers.
        analytics.track(
            "sk_server_ads_group",
            value = timers.joinToString(separator = ","),
            extra = adGroups?.joinToString(separator = ","),
        )

        adGroups = timers

        // Emits the config's named timer fields rather than the validated list.
        events.emit(
            ServerAdsTimers(
                timer1 = value.timer1,
                timer2 = value.timer2,
                timer3 = value.timer3,
                timer4 = value.timer4,
            )
        )
    }

    private suspend fun handleConfig(value: LiveUpdatesApi.Config?) {
        value ?: return

        // Both values are overwritten before the timer event, so `emitTimer` sees the new config.
        enabled = value.enabled.value
        timer = value.timer.value

        log.info("[LiveUpdates][Interactor][config] enabled=$enabled, timer=$timer")
        emitTimer()
    }

    private suspend fun sendHashes() {
        // Posts the current timer together with every recorded event id.
        api.postHashes(HashesRequest(HashesRequest.Settings(DurationValue(timer)), hashes))
    }

    private suspend fun refreshHashes() {
        // A null response keeps the current ids and timer.
        api.loadHashes()?.let {
            hashes = it.hashes
            timer = it.settings.timer.value
        }
    }

    /**
     * With a null config only AdsInterval(null) is emitted, because every other branch returns
     * early or is skipped.
     */
    private suspend fun handleAdConfig(adConfig: LiveUpdatesApi.AdConfig?) {
        handleServerAdsGroup(adConfig)
        handleInterstitialReward(adConfig)
        handleBannerFloor(adConfig)

        val interstitialLimit = adConfig?.interstitial_limit
        val rewardedLimit = adConfig?.rewarded_limit
        val interstitialCoef = adConfig?.interstitial_coef
        val videoLimit = adConfig?.video_limit
        // Limits are emitted together when any one is present, and absent ones stay null.
        if (interstitialLimit != null || rewardedLimit != null || interstitialCoef != null || videoLimit != null) {
            events.emit(
                AdsLimits(
                    interstitial = interstitialLimit,
                    rewarded = rewardedLimit,
                    interstitialCoef = interstitialCoef,
                    video = videoLimit
                )
            )
        }

        // Always emitted, even with a null interval.
        events.emit(AdsInterval(interval = adConfig?.adsInterval))

        val groupName = adConfig?.groupName
        val groupTimer = adConfig?.groupTimer
        val adGroupsPrimary = adConfig?.adGroupsPrimary
        val adGroupsSecondary = adConfig?.adGroupsSecondary
        // Empty group lists count as absent.
        if (groupName != null || groupTimer != null || !adGroupsPrimary.isNullOrEmpty() || !adGroupsSecondary.isNullOrEmpty()) {
            events.emit(
                ServerAdsGroup(
                    name = groupName,
                    timer = groupTimer,
                    adGroupsPrimary = adGroupsPrimary,
                    adGroupsSecondary = adGroupsSecondary
                )
            )
        }
    }

    private suspend fun emitAdInfo(adInfo: LiveUpdatesApi.AdInfo?) {
        // A null ad info emits nothing.
        val info = adInfo ?: return
        events.emit(
            value = AdInfoEvent(
                adUnitId = info.adUnitId,
                adNetwork = info.adNetwork,
                adRevenue = info.adRevenue,
                currency = info.currency,
                placement = info.placement,
                format = info.format,
            )
        )
    }
}
