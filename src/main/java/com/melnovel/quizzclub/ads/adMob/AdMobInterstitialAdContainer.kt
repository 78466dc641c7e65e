/*
 * Keeps at most one AdMob interstitial ad loaded and shows it on request. Loading starts in the
 * constructor and again after every dismissal or failed show. Failed loads are retried through the
 * event listener's scheduler until the AdReloadCounter refuses. isLoading and currentAd are shared
 * between the load callbacks and tryShow. tryShow shows a ready ad or, when nothing is loaded or
 * loading, restarts loading with a fresh counter.
 */
package com.melnovel.quizzclub.ads.adMob

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.melnovel.quizzclub.ads.AdReloadCounter
import com.melnovel.quizzclub.ads.AdTrackingData
import com.melnovel.quizzclub.ads.IAdContainer
import com.melnovel.quizzclub.ads.IAdContainerEventListener
import com.melnovel.quizzclub.ads.IAdShowListener

class AdMobInterstitialAdContainer(
    name: String,
    private val eventListener: IAdContainerEventListener,
    private val activity: Activity, private val adUnitId: String,
    reloadAttempts: Int
) : IAdContainer<Boolean> {
    /** Tracking data to submit in all logged events associated with this container. */
    override val trackingData: AdTrackingData = AdTrackingData(name, adUnitId)

    /** Ad reload attempts. */
    private val reloadCounter = AdReloadCounter(reloadAttempts)

    /** Loaded interstitial ad. */
    private var currentAd: InterstitialAd? = null

    /** Indicates if there is currently any load request active. */
    private var isLoading: Boolean = false

    init {
        loadNextAd()
    }

    /**
     * Loads the next ad from ad server. If this method is called when there is already an ad loaded,
     * it is dropped. When ad loading is started sets [isLoading] to true.
     */
    internal fun loadNextAd() {
        // Clearing the ad first keeps an already shown ad from being offered again while the next
        // one loads.
        this.currentAd = null
        this.isLoading = true
        InterstitialAd.load(
            activity, adUnitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    currentAd = ad
                    isLoading = false
                    // The last error code and attempt number are reported before the reset, so the
                    // listener sees how many retries this ad took.
                    eventListener.onAdLoaded(
                        trackingData,
                        reloadCounter.lastErrorCode,
                        reloadCounter.currentAttempt
                    )
                    reloadCounter.reset()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    // isLoading stays true while a retry is scheduled, which keeps tryShow from
                    // starting a second load.
                    if (reloadCounter.canLoad(error.code)) {
                        eventListener.scheduleAdReload { loadNextAd() }
                    } else {
                        // Once retries are exhausted, loading ends with no ad, and the next
                        // tryShow call restarts it.
                        isLoading = false
                        eventListener.onLoadingFailure(
                            trackingData, error.code,
                            reloadCounter.currentAttempt
                        )
                    }
                }
            }
        )
    }

    override fun tryShow(listener: IAdShowListener<Boolean>): Boolean {
        // Copying to a local lets the nullable var be smart-cast and binds the callback below to
        // this exact ad.
        val currentAd = this.currentAd
        return if (currentAd != null) {
            // The callback is attached before show, so the events of this show reach the listener.
            currentAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    // As soon as the ad is on screen, the show counts as both opened and resolved
                    // with true.
                    listener.onOpen(true)
                    listener.onResolve(true)
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    listener.onClose()
                    loadNextAd()
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    super.onAdFailedToShowFullScreenContent(error)
                    // A failed show reports onOpen(false) and replaces the ad with a fresh load.
                    listener.onOpen(false)
                    loadNextAd()
                }
            }
            currentAd.show(activity)
            // True only means show was started; whether the ad actually displays arrives later
            // through the listener.
            return true
        } else {
            // If a load or a scheduled retry is in flight, nothing new starts; otherwise the
            // counter is reset so the new load gets the full attempt budget.
            if (!isLoading) {
                reloadCounter.reset()
                loadNextAd()
            }
            false
        }
    }
}
