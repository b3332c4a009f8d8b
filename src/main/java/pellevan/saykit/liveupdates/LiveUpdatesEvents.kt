/*
 * Messages that LiveUpdatesInteractor publishes on its `events` flow.
 */
package pellevan.saykit.liveupdates

import kotlin.time.Duration

/**
 * The test expects Duration.ZERO here when the config is disabled, and the configured timer
 * otherwise.
 */
data class TimerEvent(val duration: Duration)

data class BannerFloor(val coef: Float)

data class InterstitialReward(val rewardReplaceMode: RewardReplaceMode)

enum class RewardReplaceMode(val value: Int) {
    KEEP(0),
    REPLACE(1),
    ;

    companion object {
        /**
         * Matches on the numeric value; any other number, e.g. 2, finds no entry, and first throws
         * NoSuchElementException.
         */
        fun fromValue(value: Int) = entries.first { it.value == value }
    }
}

data class ServerAdsTimers(
    val timer1: Int?,
    val timer2: Int?,
    val timer3: Int?,
    val timer4: Int?,
)

data class AdsLimits(
    val interstitial: Int?,
    val rewarded: Int?,
    val interstitialCoef: Float?,
    val video: Int?,
)

/**
 * The test expects one of these for every handled payload, with a null interval when no adConfig
 * is present.
 */
data class AdsInterval(val interval: Int?)

data class ServerAdsGroup(
    val name: String?,
    val timer: Int?,
    val adGroupsPrimary: List<String>?,
    val adGroupsSecondary: List<String>?,
)

data class AdInfoEvent(
    val adUnitId: String?,
    val adNetwork: String?,
    val adRevenue: Double?,
    val currency: String?,
    val placement: String?,
    val format: String?,
)
