/*
 * Adapts the IronSource LevelPlay SDK to the app's IAdProvider, showing interstitial and rewarded
 * video ads one at a time. initialize registers the SDK listeners, sets consent, user and age
 * metadata, then starts the SDK. When startup completes, initializeData builds the rewarded ad
 * helpers and begins loading an interstitial. showAd claims a single show slot and installs
 * currentListener, which the two SDK listener classes call as an ad opens, resolves and closes.
 * setClosed then releases the slot and runs the waitForAdClose callback. Failed interstitial loads
 * are retried on the main looper while AdReloadCounter allows, and a rewarded close also has a
 * timer fallback.
 */
package com.melnovel.quizzclub.ads.ironSource

import android.os.Handler
import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.ads.AdErrorTrackingData
import com.melnovel.quizzclub.ads.AdInitializationData
import com.melnovel.quizzclub.ads.AdReloadCounter
import com.melnovel.quizzclub.ads.AdTrackingData
import com.melnovel.quizzclub.ads.AnotherAdShowingErrorTrackingData
import com.melnovel.quizzclub.ads.EmptyAdShowListener
import com.melnovel.quizzclub.ads.IAdProvider
import com.melnovel.quizzclub.ads.IAdShowListener
import com.melnovel.quizzclub.ads.RewardedAdInitializationData
import com.melnovel.quizzclub.ads.RewardedAdResult
import com.melnovel.quizzclub.ads.RewardedAdReward
import com.melnovel.quizzclub.logs.fail
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class IronSourceAdProvider(private val activity: MainActivity) : IAdProvider {

    /**
     * Null until initializeData runs; the show paths use data!! only after checkInitialized, which
     * passes only once initializeData has set this.
     */
    private var data: AdInitializationData? = null
    /**
     * Keyed case-insensitively by ad name; assigned in initializeData before initialized becomes
     * true.
     */
    private lateinit var rewardedAds: Map<String, IronSourceRewardedAdHelper>

    /**
     * Set when a load is issued and cleared on ready, failure, close or new context, so
     * tryShowInterstitialAd does not start a second load while one is in flight.
     */
    private var isInterstitialAdLoading = false
    /**
     * Shared by the interstitial and rewarded load callbacks; canLoad decides retries, and
     * currentAttempt and lastErrorCode feed the tracking data.
     */
    private lateinit var reloadCounter: AdReloadCounter

    /**
     * True only once initializeData finishes without throwing; gates every public show and
     * subscribe call.
     */
    private var initialized = false
    /**
     * Marks SDK startup as done, so a later initialize call only swaps the data instead of
     * registering listeners and starting the SDK again.
     */
    private var sdkIsInitialized = false

    /**
     * The single show slot: claimed by getAndSet in showAd and released by setClosed or
     * onNewContext.
     */
    private val isShowing = AtomicBoolean(false)
    private var currentAdTrackingData: AdTrackingData? = null

    /**
     * Bound to the main looper, so retried loads run on the UI thread.
     */
    private val reloadHandler = Handler(activity.mainLooper)

    /**
     * Replaced by showAd for each show; setClosed swaps in an EmptyAdShowListener so later SDK
     * events no longer reach the finished show's callback.
     */
    private var currentListener: IAdShowListener<Boolean> =
        EmptyAdShowListener(AdTrackingData("uninitialized"))

    /**
     * Starts true; onAdOpened sets it false, and only the first onAdClosed afterwards, from the
     * SDK or the timer, resolves and closes.
     */
    private val isRewardedAdClosed = AtomicBoolean(true)

    private var currentRewardedAd: IronSourceRewardedAdHelper? = null
    /**
     * Set by onAdRewarded and read, then cleared, by the showRewardedAd result callback.
     */
    internal var currentReward: RewardedAdReward? = null

    /**
     * Pending fallback close for the current rewarded ad, cancelled when the real close arrives
     * first.
     */
    private var callbackTask: TimerTask? = null
    private var callbackTimer = Timer()

    /**
     * Installed by waitForAdClose and run by setClosed each time a show ends; a no-op until then.
     */
    private var adCloseCallback: () -> Unit = {}

    companion object {
        private const val LOG_CATEGORY = "Ads"
        /**
         * Retry limit used when the initialization data gives no reloadAttempts.
         */
        private const val AD_RELOAD_ATTEMPTS = 17
        /**
         * Milliseconds between load retries when the data gives no reloadDelay.
         */
        private const val AD_RELOAD_DELAY = 500L
        /**
         * Milliseconds after a reward before the rewarded ad is closed by the timer.
         */
        private const val AD_CALLBACK_DELAY = 10_000L

        private const val INTERSTITIAL_AD_NAME = "interstitial"

        /**
         * Prefixes a random UUID to the helper's custom data: null gives just the UUID, and "abc"
         * gives the UUID followed by "abc".
         */
        private fun createCustomData(data: String?): String {
            val id = UUID.randomUUID().toString()
            return if (data != null) id + data else id
        }
    }

    override fun initialize(data: AdInitializationData) {

        // The SDK is already running, so only the app data and helpers are rebuilt.
        if (sdkIsInitialized) {
            initializeData(data)
            return
        }

        // Both listeners hold this provider and route every SDK ad event into its state.
        IronSource.setLevelPlayInterstitialListener(InterstitialListener(this))
        IronSource.setLevelPlayRewardedVideoListener(RewardedListener(this))

        IronSource.setConsent(true)

        if (data.userId != null)
            IronSource.setUserId(data.userId!!)

        if (data.age != null) {
            val segment = IronSourceSegment()
            segment.setAge(data.age!!)
            IronSource.setSegment(segment)
        }

        // Age 16 or over gives "false"; an unknown age or one under 16 gives "true". For example,
        // 15 and null both give "true".
        val tagForChildDirectedTreatment =
            if (data.age != null && data.age!! >= 16) "false"
            else "true"
        IronSource.setMetaData("AppLovin_AgeRestrictedUser", tagForChildDirectedTreatment)

        // Startup is asynchronous; InitializationListener carries this data to initializeData once
        // the SDK reports completion.
        IronSource.init(
            activity,
            data.appId,
            InitializationListener(this, data),
            IronSource.AD_UNIT.REWARDED_VIDEO,
            IronSource.AD_UNIT.INTERSTITIAL,
        )
    }

    override fun showInterstitialAd(callback: (Boolean?) -> Unit) {

        if (!checkInitialized(callback)) return

        showAd(
            AdTrackingData(INTERSTITIAL_AD_NAME, data!!.interstitialAdUnitId),
            ::tryShowInterstitialAd,
            callback
        )
    }

    /**
     * A capped placement skips loading and leaves the loading flag as it was.
     */
    private fun loadInterstitialAd() {
        if (!IronSource.isInterstitialPlacementCapped(data!!.interstitialAdUnitId)) {
            isInterstitialAdLoading = true
            IronSource.loadInterstitial()
        }
    }

    /**
     * The name lookup is case-insensitive; an unknown name returns null at once without logging or
     * taking the show slot.
     */
    override fun showRewardedAd(adName: String, callback: (RewardedAdResult?) -> Unit) {
        if (!checkInitialized(callback)) return

        val rewardedAd = rewardedAds[adName]
        val trackingData = rewardedAd?.trackingData
        if (trackingData == null) {
            callback(null)
            return
        }

        // The helper becomes current only once this show holds the slot, so a refused show
        // leaves the playing ad's helper and reward alone. Only true becomes a result. The reward
        // is whatever onAdRewarded stored, and it can be null if that callback never fired. It is
        // cleared afterwards so the next show starts with no reward.
        showAd(trackingData, { currentRewardedAd = rewardedAd; tryShowRewardedAd() }) {
            if (it == true) {
                callback(RewardedAdResult(currentReward))
                currentReward = null
            } else {
                callback(null)
            }
        }
    }

    /**
     * Returns false when ads are not initialized or the name is unknown. Otherwise the helper
     * subscribes on the UI thread, and a thrown exception is logged and answered with false.
     */
    override fun subscribeOnRewardedAdLoad(
        adName: String,
        nextAdData: RewardedAdInitializationData?,
        callback: (Boolean?) -> Unit
    ) {
        if (!initialized) {
            callback(false)
            return
        }
        val ad = rewardedAds[adName]
        if (ad == null) {
            callback(false)
            return
        }

        activity.runOnUiThread {
            try {
                ad.subscribeOnLoad(nextAdData, callback)
            } catch (ex: Throwable) {
                fail(
                    LOG_CATEGORY,
                    message = "Failed to subscribe on ad load",
                    data = AdErrorTrackingData(currentRewardedAd?.trackingData)
                )
                callback(false)
            }
        }
    }

    /**
     * Wraps the callback so it runs at most once. It runs now if nothing is showing, otherwise
     * when setClosed runs; the wrapper stays installed, but isCalled blocks repeats.
     */
    override fun waitForAdClose(callback: () -> Unit) {
        val isCalled = AtomicBoolean(false)
        adCloseCallback = {
            if (!isCalled.getAndSet(true)) {
                callback()
            }
        }
        if (!initialized || !isShowing.get()) {
            adCloseCallback()
        }
    }

    override fun onPause() {
        IronSource.onPause(activity)
    }

    override fun onResume() {
        IronSource.onResume(activity)
    }

    /**
     * Resets the loading flag, current helper and slot without calling the show callback or the
     * close callback.
     */
    override fun onNewContext() {
        isInterstitialAdLoading = false
        currentRewardedAd = null
        isShowing.set(false)
    }

    /**
     * When not initialized, logs and answers the caller with null so it does not wait.
     */
    private fun <T> checkInitialized(callback: (T?) -> Unit): Boolean {

        if (initialized) return true

        fail(LOG_CATEGORY, message = "Can't show ad, ads are not initialized")
        callback(null)
        return false
    }

    private class InitializationListener(
        private val provider: IronSourceAdProvider,
        private val data: AdInitializationData,
    ) : com.ironsource.mediationsdk.sdk.InitializationListener {

        /**
         * Data is applied before sdkIsInitialized is set.
         */
        override fun onInitializationComplete() {
            provider.initializeData(data)
            provider.sdkIsInitialized = true
        }
    }

    private class InterstitialListener(private val provider: IronSourceAdProvider) :
        LevelPlayInterstitialListener {

        /**
         * onAdLoaded logs only when retries were needed; the counter is then reset for the next
         * load.
         */
        override fun onAdReady(adInfo: AdInfo) {
            provider.isInterstitialAdLoading = false
            val trackingData = AdTrackingData(INTERSTITIAL_AD_NAME, provider.data?.interstitialAdUnitId)
            provider.onAdLoaded(
                trackingData,
                provider.reloadCounter.lastErrorCode,
                provider.reloadCounter.currentAttempt
            )

            provider.reloadCounter.reset()
        }

        /**
         * Retries after a delay while the counter allows; otherwise the final failure is logged
         * with the error code and attempt.
         */
        override fun onAdLoadFailed(ironSourceError: IronSourceError) {
            provider.isInterstitialAdLoading = false
            if (provider.reloadCounter.canLoad(ironSourceError.errorCode)) {
                provider.scheduleAdReload {
                    provider.loadInterstitialAd()
                }
            }
            else {
                val trackingData = AdTrackingData(INTERSTITIAL_AD_NAME, provider.data?.interstitialAdUnitId)
                provider.onLoadingFailure(
                    trackingData,
                    ironSourceError.errorCode,
                    provider.reloadCounter.currentAttempt
                )
            }
        }

        override fun onAdOpened(adInfo: AdInfo) {

        }

        /**
         * Interstitials resolve true as soon as the show succeeds, before the ad closes.
         */
        override fun onAdShowSucceeded(adInfo: AdInfo) {
            provider.currentListener.onOpen(true)
            provider.currentListener.onResolve(true)
        }

        /**
         * onOpen(false) logs, answers null and releases the slot.
         */
        override fun onAdShowFailed(ironSourceError: IronSourceError, adInfo: AdInfo) {
            provider.currentListener.onOpen(false)
        }

        override fun onAdClicked(adInfo: AdInfo) {

        }

        /**
         * Resumes sound and releases the slot first, then starts loading the next interstitial.
         */
        override fun onAdClosed(adInfo: AdInfo) {
            provider.currentListener.onClose()
            provider.loadInterstitialAd()
        }
    }

    private class RewardedListener(private val provider: IronSourceAdProvider) :
        LevelPlayRewardedVideoListener {

        override fun onAdOpened(adInfo: AdInfo) {
            // Marks the ad open so the next onAdClosed acts.
            provider.currentListener.onOpen(true)
            provider.isRewardedAdClosed.set(false)
        }

        override fun onAdRewarded(placement: Placement, adInfo: AdInfo) {
            // Rewards arriving when no rewarded show is current, such as after setClosed or
            // onNewContext, are ignored.
            if (provider.currentRewardedAd == null) {
                return
            }
            val customData = createCustomData(provider.currentRewardedAd?.customData)
            provider.currentReward =
                RewardedAdReward(customData, placement.rewardName, placement.rewardAmount)

            // Closes the ad ourselves if the SDK doesn't report the close in time
            val task = object : TimerTask() {
                override fun run() {
                    onAdClosed(adInfo)
                }
            }
            // The fallback runs onAdClosed on the Timer's own thread, not the UI thread.
            provider.callbackTimer.schedule(
                task,
                AD_CALLBACK_DELAY
            )
            provider.callbackTask = task
        }

        override fun onAdClosed(adInfo: AdInfo) {
            // Resolve comes before close, so showRewardedAd's callback reads currentReward before
            // setClosed clears the current helper. Purge drops the cancelled task from the timer
            // queue.
            if (!provider.isRewardedAdClosed.getAndSet(true)) {
                provider.callbackTask?.cancel()
                provider.callbackTimer.purge()
                provider.currentListener.onResolve(true)
                provider.currentListener.onClose()
            }
        }

        override fun onAdShowFailed(ironSourceError: IronSourceError, adInfo: AdInfo) {
            provider.currentListener.onOpen(false)
        }

        override fun onAdClicked(placement: Placement, adInfo: AdInfo) {

        }

        override fun onAdAvailable(adInfo: AdInfo) {
            // Falls back to a plain "rewarded" tracking name when no show is current.
            val trackingData = provider.currentRewardedAd?.trackingData ?: AdTrackingData("rewarded")
            provider.onAdLoaded(
                trackingData,
                provider.reloadCounter.lastErrorCode,
                provider.reloadCounter.currentAttempt
            )
            provider.reloadCounter.reset()

            // Every helper shares one rewarded ad unit, so one availability event is reported to
            // all of them.
            provider.rewardedAds.forEach {
                it.value.loadCallback(true)
            }
        }

        override fun onAdUnavailable() {

        }
    }

    /**
     * Initialized is set last, so a throw is logged and leaves the provider uninitialized.
     */
    private fun initializeData(data: AdInitializationData) {
        try {
            this.data = data
            reloadCounter = AdReloadCounter(data.reloadAttempts ?: AD_RELOAD_ATTEMPTS)
            val adHelpers = TreeMap<String, IronSourceRewardedAdHelper>(String.CASE_INSENSITIVE_ORDER)

            val rewardedAds = data.rewardedAds
            // Helpers are built only when both the ad map and the unit id are present, otherwise
            // the map is empty. For example, key "Hint" gets tracking name "HintRewarded" and is
            // found by "hint".
            if (rewardedAds != null && data.rewardedAdUnitId != null) {
                adHelpers.putAll(rewardedAds.mapValues { (name, _) ->
                    IronSourceRewardedAdHelper(
                        AdTrackingData("${name}Rewarded", data.rewardedAdUnitId)
                    )
                })
            }
            this.rewardedAds = adHelpers

            if (data.interstitialAdUnitId != null) {
                loadInterstitialAd()
            }

            initialized = true
        } catch (ex: Throwable) {
            fail(LOG_CATEGORY, ex, "Failed to initialize ad data", data)
        }
    }

    /**
     * Claims the slot, installs the listener for this show, then tries to show on the UI thread.
     * Every failure path answers null and releases the slot.
     */
    private fun showAd(
        trackingData: AdTrackingData,
        tryShow: () -> Boolean,
        callback: (Boolean?) -> Unit,
    ) {
        // The atomic claim lets a second caller get null without disturbing the playing ad's
        // listener or tracking data.
        if (isShowing.getAndSet(true)) {
            fail(
                LOG_CATEGORY,
                message = "Can't show ad, another ad already showing",
                data = AnotherAdShowingErrorTrackingData(currentAdTrackingData, trackingData)
            )
            callback(null)
            return
        }

        currentAdTrackingData = trackingData
        // Answers null first, then releases the slot and runs the close callback.
        val onFail = {
            callback(null)
            setClosed()
        }
        currentListener = object : IAdShowListener<Boolean> {
            override fun onOpen(opened: Boolean) {
                // An opened ad pauses background sound; a failed open is logged and ends the show.
                if (opened) {
                    activity.backgroundSound.pause()
                } else {
                    fail(
                        LOG_CATEGORY, message = "Failed to open an ad",
                        data = AdErrorTrackingData(currentAdTrackingData)
                    )
                    onFail()
                }
            }

            override fun onResolve(data: Boolean) {
                callback(data)
            }

            override fun onClose() {
                activity.backgroundSound.resume()
                setClosed()
            }
        }
        activity.runOnUiThread {
            try {
                // False means no ad was ready, which is logged as a warning rather than an error.
                if (!tryShow()) {
                    fail(
                        LOG_CATEGORY,
                        message = "Ad is not ready",
                        data = AdErrorTrackingData(currentAdTrackingData),
                        level = Log.WARN,
                    )
                    onFail()
                }
            } catch (ex: Throwable) {
                fail(
                    LOG_CATEGORY,
                    ex,
                    "Ad throws an exception",
                    AdErrorTrackingData(currentAdTrackingData)
                )
                onFail()
            }
        }
    }

    /**
     * Returns false at once when not ready. When no load is in flight, it resets the counter so
     * retries start from zero and loads.
     */
    private fun tryShowInterstitialAd(): Boolean {
        val data = data ?: return false
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial(data.interstitialAdUnitId)
            return true
        }

        if (!isInterstitialAdLoading) {
            reloadCounter.reset()
            loadInterstitialAd()
        }
        return false
    }

    /**
     * Unlike the interstitial, no load is started here when no video is available.
     */
    private fun tryShowRewardedAd(): Boolean {
        val data = data ?: return false
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo(data.rewardedAdUnitId)
            return true
        }
        return false
    }

    /**
     * Synchronized on the class object. The close callback runs before isShowing is cleared, so
     * the slot is still held while it runs. currentAdTrackingData!! relies on showAd having set it
     * before installing any listener.
     */
    private fun setClosed() {
        synchronized(IronSourceAdProvider::class.java) {
            isInterstitialAdLoading = false
            currentRewardedAd = null
            currentListener = EmptyAdShowListener(currentAdTrackingData!!)
            adCloseCallback()
            isShowing.set(false)
        }
    }

    private fun onLoadingFailure(
        trackingData: AdTrackingData,
        errorCode: Int,
        attempt: Int
    ) {
        fail(
            LOG_CATEGORY, message = "Failed to load an ad",
            data = AdErrorTrackingData(trackingData, errorCode, attempt)
        )
    }

    private fun onAdLoaded(
        trackingData: AdTrackingData,
        errorCode: Int?,
        attempt: Int
    ) {
        // Attempt 0 means the first load succeeded, so nothing is logged.
        if (attempt > 0) {
            fail(
                LOG_CATEGORY, message = "Ad not loaded the first time",
                data = AdErrorTrackingData(trackingData, errorCode, attempt)
            )
        }
    }

    private fun scheduleAdReload(callback: () -> Unit) {
        // Uses the delay from the data or 500 ms, posted to the main looper.
        val reloadDelay = data?.reloadDelay ?: AD_RELOAD_DELAY
        reloadHandler.postDelayed(callback, reloadDelay)
    }
}
