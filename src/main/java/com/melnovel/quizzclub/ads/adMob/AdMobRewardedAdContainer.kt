/*
 * Loads one AdMob rewarded ad at a time, shows it on request and reports load and show outcomes to
 * the event listener. Loading starts on construction. LoadCallback retries failed loads through
 * the listener's scheduler while the reload counter allows, then settles the result through
 * onLoad, which passes it to the single pending subscriber. tryShow attaches server-side
 * verification with per-show custom data and a ShowCallback, which records the earned reward and
 * loads the next ad once the ad closes or fails to show. After the last retry fails, loading
 * restarts only on a later subscribeOnLoad or tryShow call.
 */
package com.melnovel.quizzclub.ads.adMob

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.melnovel.quizzclub.ads.AdReloadCounter
import com.melnovel.quizzclub.ads.AdTrackingData
import com.melnovel.quizzclub.ads.IAdContainerEventListener
import com.melnovel.quizzclub.ads.IAdShowListener
import com.melnovel.quizzclub.ads.IRewardedAdContainer
import com.melnovel.quizzclub.ads.RewardedAdInitializationData
import com.melnovel.quizzclub.ads.RewardedAdResult
import com.melnovel.quizzclub.ads.RewardedAdReward
import com.melnovel.quizzclub.utils.DeviceIdProvider
import java.util.UUID

class AdMobRewardedAdContainer(
    private val name: String,
    private val eventListener: IAdContainerEventListener,
    private val activity: Activity,
    private val adUnitId: String,
    private var data: RewardedAdInitializationData?,
    reloadAttempts: Int) : IRewardedAdContainer {
    /**
     * Shared by every retry of one load sequence; it is reset after a successful load and when a
     * failed sequence is restarted.
     */
    private val reloadCounter = AdReloadCounter(reloadAttempts)

    /**
     * Holds at most one pending subscriber: each subscribeOnLoad replaces it, and it is set back
     * to a no-op once invoked, so a replaced callback never fires.
     */
    private var loadCallback: ((isSuccess: Boolean?) -> Unit) = {}

    private var currentAd: RewardedAd? = null

    init {
        loadNextAd()
    }

    override fun subscribeOnLoad(nextData: RewardedAdInitializationData?, callback: (isSucceeded: Boolean?) -> Unit) {
        data = nextData
        loadCallback = callback
        // With an ad ready the answer is immediate; otherwise a load still in flight will later
        // invoke the stored callback, and a restart happens only if the last load failed for good.
        if (currentAd != null) {
            loadCallback = {}
            callback.invoke(true)
        }
        else {
            tryRestartLoading()
        }
    }

    override fun tryShow(listener: IAdShowListener<RewardedAdResult>): Boolean {
        currentAd?.let {
            // Returning false here keeps the loaded ad for a later call once data is set.
            val showData = data ?: return false
            val customData = createCustomData(showData)

            it.serverSideVerificationOptions = createServerSideVerificationOptions(customData)
            val callback = ShowCallback(this, customData, listener)
            it.fullScreenContentCallback = callback
            // One ShowCallback serves as both reward listener and full-screen callback, so the
            // reward recorded during the show is ready when dismissal resolves the listener.
            it.show(activity, callback)
            return true
        }
        // With no ad, this restarts loading only after a final failure; while a load is running it
        // does nothing.
        tryRestartLoading()
        return false
    }

    override lateinit var trackingData: AdTrackingData
        private set
    /**
     * Set true only when retries are used up, and it gates tryRestartLoading so a second load
     * never starts while one is pending.
     */
    private var failedToLoad: Boolean = false

    private fun tryRestartLoading() {
        if (failedToLoad) {
            failedToLoad = false
            reloadCounter.reset()
            loadNextAd()
        }
    }

    private fun loadNextAd() {
        currentAd = null
        RewardedAd.load(activity, adUnitId, AdRequest.Builder().build(), LoadCallback(this))
        // Each load attempt gets fresh tracking data; calling this from init makes sure the
        // lateinit field is set before trackingData is read.
        trackingData = AdTrackingData(name, adUnitId)
    }

    private fun onLoad(loadedAd: RewardedAd?) {
        // A null ad means retries were exhausted, so the subscriber receives false.
        val isSuccess = loadedAd != null

        currentAd = loadedAd
        // State is settled and the callback cleared before it runs, so a callback that subscribes
        // again starts a new load and keeps its new callback.
        failedToLoad = !isSuccess
        val callback = loadCallback
        loadCallback = {}
        callback.invoke(isSuccess)
    }

    private class LoadCallback(private val container: AdMobRewardedAdContainer)
        : RewardedAdLoadCallback() {
        override fun onAdLoaded(loadedAd: RewardedAd) {
            super.onAdLoaded(loadedAd)
            container.eventListener.onAdLoaded(
                container.trackingData,
                container.reloadCounter.lastErrorCode,
                container.reloadCounter.currentAttempt
                )
            // The event is reported with the counter's values before the reset, so the listener
            // sees the attempts this load needed.
            container.reloadCounter.reset()
            container.onLoad(loadedAd)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            // While the counter accepts this error code, the retry runs whenever the listener's
            // scheduler invokes it, and currentAd stays null until then.
            if (container.reloadCounter.canLoad(error.code)) {
                container.eventListener.scheduleAdReload {
                    container.loadNextAd()
                }
            } else {
                // onLoad runs before the failure report, so the subscriber gets false and
                // failedToLoad is already set.
                container.onLoad(null)

                container.eventListener.onLoadingFailure(
                    container.trackingData,
                    error.code,
                    container.reloadCounter.currentAttempt
                    )
            }
        }
    }

    private class ShowCallback(private val container: AdMobRewardedAdContainer,
        private val customData: String,
        private val listener: IAdShowListener<RewardedAdResult>)
        : FullScreenContentCallback(), OnUserEarnedRewardListener {
        private var currentReward: RewardedAdReward? = null

        override fun onUserEarnedReward(reward: RewardItem) {
            currentReward = RewardedAdReward(customData, reward.type, reward.amount)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            super.onAdFailedToShowFullScreenContent(error)
            listener.onOpen(false)
            // Dropping the used ad and fetching a fresh one means an ad is never shown twice.
            container.loadNextAd()
        }

        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            listener.onOpen(true)
        }

        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()
            // If the user closes the ad before earning, currentReward is still null and the result
            // carries no reward.
            listener.onResolve(RewardedAdResult(currentReward))
            listener.onClose()
            container.loadNextAd()
        }
    }

    companion object {
        private fun createServerSideVerificationOptions(customData: String): ServerSideVerificationOptions
        {
            var builder = ServerSideVerificationOptions.Builder()

            val deviceId = DeviceIdProvider.deviceId
            // The user ID is set only for a non-empty device ID; custom data is always attached.
            if (!deviceId.isNullOrEmpty()) {
                builder = builder.setUserId(deviceId)
            }

            return builder.setCustomData(customData).build()
        }

        // A random UUID prefix makes each show's custom data unique
        private fun createCustomData(initializationData: RewardedAdInitializationData): String {
            val uuidValue = UUID.randomUUID().toString()
            // For example, custom data "abc" gives the UUID followed by "abc", and null custom
            // data gives the bare UUID.
            return if (initializationData.customData != null) {
                uuidValue + initializationData.customData
            }
            else {
                uuidValue
            }
        }
    }
}
