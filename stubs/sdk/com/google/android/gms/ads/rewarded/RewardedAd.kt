// Stand-in for Google Mobile Ads' rewarded ad (see MobileAds.kt): one reward of 1 "coins" a show.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.showFullScreen

/**
 * Loads via MobileAds.load; each show succeeds and rewards again, though Google's ad fails a
 * second show, and serverSideVerificationOptions is kept but no server callback is made.
 */
abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardItem(val type: String, val amount: Int)

class ServerSideVerificationOptions private constructor(val userId: String, val customData: String) {
    class Builder {
        private var userId = ""
        private var customData = ""
        fun setUserId(userId: String) = also { this.userId = userId }
        fun setCustomData(customData: String) = also { this.customData = customData }
        fun build() = ServerSideVerificationOptions(userId, customData)
    }
}

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var serverSideVerificationOptions: ServerSideVerificationOptions? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        showFullScreen(fullScreenContentCallback) { listener.onUserEarnedReward(RewardItem("coins", 1)) }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            MobileAds.load({ callback.onAdLoaded(RewardedAd(adUnitId)) }, callback::onAdFailedToLoad)
        }
    }
}
