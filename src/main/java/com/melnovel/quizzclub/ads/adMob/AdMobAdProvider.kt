/*
 * Sets up the Google Mobile Ads SDK and builds this provider's ad containers from initialization
 * data. initialize configures the SDK once per process, using a companion flag shared by all
 * instances, then calls initializeData either at once or from the SDK's completion callback.
 * initializeData fills the case-insensitive rewarded map and the interstitial slot, ties ad muting
 * to the music setting, and marks the provider initialized only when every step succeeded.
 */
package com.melnovel.quizzclub.ads.adMob

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.ads.AdInitializationData
import com.melnovel.quizzclub.ads.AdProvider
import com.melnovel.quizzclub.ads.EmptyInterstitialAdContainer
import com.melnovel.quizzclub.ads.IRewardedAdContainer
import com.melnovel.quizzclub.logs.fail

class AdMobAdProvider(activity: MainActivity) : AdProvider(activity) {
    companion object {
        /** Default amount of ad reload attempts. */
        private const val AD_RELOAD_ATTEMPTS: Int = 17

        /** Ensures that SDK initialization is performed only once. */
        private var sdkIsInitialized: Boolean = false

        private const val LOG_CATEGORY = "Ads"

        /**
         * Calculates [RequestConfiguration.Builder.setMaxAdContentRating] parameter for provided [age].
         *
         * @param age Age of the current user.
         * @return One of the [RequestConfiguration] constants.
         */
        private fun calculateMaxContentRating(age: Int): String {
            // Thresholds are upper-exclusive: age 6 gives G, 10 gives PG, 15 gives T, and 16 or
            // above gives MA.
            return when {
                age < 7       -> RequestConfiguration.MAX_AD_CONTENT_RATING_G
                age < 12      -> RequestConfiguration.MAX_AD_CONTENT_RATING_PG
                age < 16      -> RequestConfiguration.MAX_AD_CONTENT_RATING_T
                else          -> RequestConfiguration.MAX_AD_CONTENT_RATING_MA
            }
        }
    }

    override fun initialize(data: AdInitializationData) {
        if (sdkIsInitialized) {
            initializeData(data)
        } else {
            // The child-directed tag and the age-based rating are applied before
            // MobileAds.initialize, so they are in place before any container is built.
            MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration().toBuilder()
                    .setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                    )
                    .setMaxAdContentRating(calculateMaxContentRating(data.age!!))
                    .build()
            )
            // Containers are built only after the SDK reports completion; the interstitial
            // container starts loading an ad in its constructor.
            MobileAds.initialize(activity) {
                sdkIsInitialized = true
                initializeData(data)
            }
        }
    }

    /**
     * Provider-specific initialization of the ad containers.
     *
     * @param data Data provided for new ad provider initialization.
     */
    private fun initializeData(data: AdInitializationData) {
        try {
            // A null delay keeps the reloadDelay the provider already has, while a null attempt
            // count falls back to AD_RELOAD_ATTEMPTS.
            if (data.reloadDelay != null) {
                reloadDelay = data.reloadDelay!!
            }
            val reloadAttempts = data.reloadAttempts ?: AD_RELOAD_ATTEMPTS
            // Case-insensitive keys make "Coins" and "coins" find the same container. The map
            // stays empty unless both the rewarded map and the unit id are given, and "coins"
            // yields a container named "coinsRewarded".
            this.rewardedAds = sortedMapOf<String, IRewardedAdContainer>(String.CASE_INSENSITIVE_ORDER).also {
                if (data.rewardedAds != null && data.rewardedAdUnitId != null) {
                    it.putAll(
                        data.rewardedAds!!
                            .mapValues { entry ->
                                AdMobRewardedAdContainer(
                                    entry.key + "Rewarded",
                                    this,
                                    activity,
                                    data.rewardedAdUnitId!!,
                                    entry.value,
                                    reloadAttempts
                                )
                            }
                    )
                }
            }
            // Without an interstitial unit id, an EmptyInterstitialAdContainer fills the slot
            // instead of a real container.
            this.interstitialAd =
                if (data.interstitialAdUnitId == null) {
                    EmptyInterstitialAdContainer()
                } else {
                    AdMobInterstitialAdContainer(
                        "interstitial",
                        this,
                        activity,
                        data.interstitialAdUnitId!!, reloadAttempts
                    )
                }
            // The listener follows later music toggles and the next line applies the current
            // setting now; ads are muted whenever music is off.
            activity.settingsProvider.onChange {
                MobileAds.setAppMuted(!it.music)
            }
            MobileAds.setAppMuted(!activity.settingsProvider.settings.music)
            // This is set last, so any exception above leaves the provider uninitialized; the
            // catch logs it with the data and does not rethrow.
            this.initialized = true
        } catch (e: Throwable) {
            fail(LOG_CATEGORY, e, "Failed to initialize ad data", data)
        }
    }

    override fun onNewContext() {
    }
}
