/*
 * Shows interstitial and named rewarded ads one at a time, calling the containers on the
 * activity's UI thread. The atomic isShowing flag stops overlapping shows: showAd sets it, and
 * setClosed clears it and runs the callback last stored by waitForAdClose. Subclasses must assign
 * interstitialAd and rewardedAds and set initialized, since the show paths only touch those
 * lateinit fields after the initialized check. Container events about loading are logged through
 * fail.
 */
package com.melnovel.quizzclub.ads

import android.os.Handler
import android.util.Log
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.logs.fail
import java.util.concurrent.atomic.AtomicBoolean

abstract class AdProvider(protected val activity: MainActivity) : IAdProvider,
    IAdContainerEventListener {

    companion object {
        private const val AD_RELOAD_DELAY = 500L // ms
        private const val LOG_CATEGORY = "Ads"
    }

    protected var initialized = false
    /**
     * Bound to the main looper, so reload callbacks run on the main thread.
     */
    private val reloadHandler = Handler(activity.mainLooper)

    protected var reloadDelay = AD_RELOAD_DELAY

    /**
     * True from the moment showAd claims the slot until setClosed; getAndSet makes check and claim
     * one atomic step.
     */
    private val isShowing = AtomicBoolean(false)
    /**
     * Defaults to a no-op so setClosed works before any waitForAdClose call; each waitForAdClose
     * replaces it.
     */
    private var adCloseCallback: () -> Unit = {}
    internal lateinit var currentAdTrackingData: AdTrackingData

    // Interstitial

    protected lateinit var interstitialAd: IAdContainer<Boolean>

    // Rewarded

    protected lateinit var rewardedAds: Map<String, IRewardedAdContainer>

    override fun onLoadingFailure(trackingData: AdTrackingData, errorCode: Int, attempt: Int) {
        fail(
            LOG_CATEGORY,
            message = "Failed to load an ad",
            data = AdErrorTrackingData(trackingData, errorCode, attempt)
        )
    }

    override fun onAdLoaded(
        trackingData: AdTrackingData,
        errorCode: Int?,
        attempt: Int,
    ) {
        // A non-zero attempt means the ad loaded only after retries, which is logged even though
        // it succeeded.
        if (attempt > 0) {
            fail(
                LOG_CATEGORY,
                message = "Ad not loaded the first time",
                data = AdErrorTrackingData(trackingData, errorCode, attempt)
            )
        }
    }

    override fun scheduleAdReload(callback: () -> Unit) {
        // With the default delay, the callback runs on the main thread 500 ms later.
        reloadHandler.postDelayed({ callback() }, reloadDelay)
    }

    override fun showInterstitialAd(callback: (Boolean?) -> Unit) {
        if (!checkInitialized(callback)) {
            return
        }
        showAd(interstitialAd, callback)
    }

    override fun subscribeOnRewardedAdLoad(
        adName: String,
        nextAdData: RewardedAdInitializationData?,
        callback: (Boolean?) -> Unit,
    ) {
        // Unlike the show paths, this answers false instead of null and logs nothing.
        if (!initialized) {
            callback(false)
            return
        }

        val ad = rewardedAds[adName] ?: return callback(false)

        // Exceptions from subscribeOnLoad are logged and turned into callback(false).
        runOnMainThread {
            runCatching {
                ad.subscribeOnLoad(nextAdData, callback)
            }.getOrElse {
                fail(
                    LOG_CATEGORY,
                    message = "Failed to subscribe on ad load",
                    data = AdErrorTrackingData(ad.trackingData)
                )
                callback(false)
            }
        }
    }

    override fun waitForAdClose(callback: () -> Unit) {
        // Guards the wrapped callback so it fires at most once, even if both the immediate call
        // and a later setClosed reach it.
        val isCalled = AtomicBoolean(false)
        adCloseCallback = {
            if (!isCalled.getAndSet(true)) {
                callback()
            }
        }
        if (!initialized || !isShowing.get()) {
            // No ad is showing, call callback right away
            adCloseCallback()
        }
    }

    override fun showRewardedAd(adName: String, callback: (RewardedAdResult?) -> Unit) {
        if (!checkInitialized(callback)) {
            return
        }

        // An unknown ad name answers null without logging.
        val ad = rewardedAds[adName]
        if (ad == null) {
            callback(null)
            return
        }
        showAd(ad, callback)
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    /**
     * On failure this logs and answers callback(null) itself, so callers only need to return.
     */
    private fun <T> checkInitialized(callback: (T?) -> Unit): Boolean {
        if (!initialized) {
            fail(
                LOG_CATEGORY,
                message = "Can't show ad, ads are not initialized"
            )
            callback(null)
            return false
        }
        return true
    }

    private fun <T> showAd(ad: IAdContainer<T>, callback: (T?) -> Unit) {
        val trackingData = ad.trackingData

        // If the flag was already set, this request is refused with null and the flag stays owned
        // by the ad already showing.
        if (isShowing.getAndSet(true)) {
            // Another ad is showing
            fail(
                LOG_CATEGORY,
                message = "Can't show ad, another ad already showing",
                data = AnotherAdShowingErrorTrackingData(currentAdTrackingData, trackingData)
            )
            callback(null)
            return
        }

        // Set before the listener and the UI-thread block run, because their logs read it.
        currentAdTrackingData = trackingData

        // Reports no result and releases the show slot, which also fires any pending close
        // callback.
        val onFail: () -> Unit = {
            callback(null)
            setClosed()
        }

        val showListener = object : IAdShowListener<T> {
            override fun onOpen(opened: Boolean) {
                // Background sound is paused only for an opened ad and resumed in onClose.
                if (opened) {
                    activity.backgroundSound.pause()
                } else {
                    fail(
                        LOG_CATEGORY,
                        message = "Failed to open an ad",
                        data = AdErrorTrackingData(currentAdTrackingData)
                    )
                    onFail()
                }
            }

            override fun onResolve(data: T) {
                callback(data)
            }

            override fun onClose() {
                activity.backgroundSound.resume()
                setClosed()
            }
        }

        runOnMainThread {

            try {
                // A false return means the ad was not ready; this is logged as a warning, not an
                // error.
                if (!ad.tryShow(showListener)) {
                    fail(
                        LOG_CATEGORY,
                        message = "Ad is not ready",
                        data = AdErrorTrackingData(currentAdTrackingData),
                        level = Log.WARN,
                    )
                    onFail()
                }
            } catch (e: Throwable) {
                fail(
                    LOG_CATEGORY,
                    e,
                    message = "Ad throws an exception",
                    data = AdErrorTrackingData(currentAdTrackingData),
                )
                onFail()
            }
        }
    }

    /**
     * Clears the flag before running the close callback, so that callback can start a new show.
     */
    internal fun setClosed() {
        isShowing.set(false)
        adCloseCallback()
    }

    private fun runOnMainThread(action: () -> Unit) {
        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread {
            action()
        }
    }
}
