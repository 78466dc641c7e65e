// Stand-in for the IronSource ad SDK (com.ironsource.mediationsdk). Not the real SDK: its ads come
// from IronSource's servers, which no machine here reaches. init completes on the main looper and a
// rewarded video becomes available; an interstitial load becomes ready; a show opens and, when the
// user closes it a second later, rewards a rewarded video with its placement and closes.
package com.ironsource.mediationsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InitializationListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener

class IronSourceSegment {
    var age: Int? = null
        private set

    fun setAge(age: Int) {
        this.age = age
    }
}

object IronSource {
    enum class AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    /** How long the user watches a shown ad before closing it. */
    private const val AD_DURATION_MILLIS = 1000L
    private val handler = Handler(Looper.getMainLooper())
    private var interstitialListener: LevelPlayInterstitialListener? = null
    private var rewardedListener: LevelPlayRewardedVideoListener? = null
    private var interstitialReady = false
    private var rewardedAvailable = false
    val metaData = mutableMapOf<String, String>()
    var consent: Boolean? = null
        private set
    var userId: String? = null
        private set
    var segment: IronSourceSegment? = null
        private set

    fun setLevelPlayInterstitialListener(listener: LevelPlayInterstitialListener) {
        interstitialListener = listener
    }

    fun setLevelPlayRewardedVideoListener(listener: LevelPlayRewardedVideoListener) {
        rewardedListener = listener
    }

    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setSegment(segment: IronSourceSegment) {
        this.segment = segment
    }

    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    fun init(activity: Activity, appKey: String?, listener: InitializationListener, vararg adUnits: AD_UNIT) {
        handler.post {
            listener.onInitializationComplete()
            if (AD_UNIT.REWARDED_VIDEO in adUnits) {
                rewardedAvailable = true
                rewardedListener?.onAdAvailable(AdInfo())
            }
        }
    }

    fun isInterstitialPlacementCapped(placementName: String?) = false

    fun loadInterstitial() {
        handler.post {
            interstitialReady = true
            interstitialListener?.onAdReady(AdInfo())
        }
    }

    fun isInterstitialReady() = interstitialReady

    fun showInterstitial(placementName: String?) {
        interstitialReady = false
        interstitialListener?.onAdOpened(AdInfo())
        interstitialListener?.onAdShowSucceeded(AdInfo())
        handler.postDelayed({ interstitialListener?.onAdClosed(AdInfo()) }, AD_DURATION_MILLIS)
    }

    fun isRewardedVideoAvailable() = rewardedAvailable

    fun showRewardedVideo(placementName: String?) {
        rewardedListener?.onAdOpened(AdInfo())
        handler.postDelayed({
            rewardedListener?.onAdRewarded(Placement(placementName ?: "DefaultRewardedVideo", "coins", 1), AdInfo())
            rewardedListener?.onAdClosed(AdInfo())
        }, AD_DURATION_MILLIS)
    }

    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}
}
