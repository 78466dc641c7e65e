// Stand-in for Google Mobile Ads (com.google.android.gms.ads). Not the real SDK: ads are served by
// Google's servers through Google Play services, which no machine here has. initialize completes,
// loads succeed on the main looper unless a test sets MobileAds.loadErrorCode, and a shown ad
// reports shown, then, when the user closes it a second later, gives a rewarded ad's one reward and
// reports dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    /** Null: loads succeed. A test may set an error code that every load then fails with. */
    var loadErrorCode: Int? = null
    var isAppMuted = false
        private set
    private var requestConfiguration = RequestConfiguration.Builder().build()

    fun getRequestConfiguration() = requestConfiguration

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    fun initialize(context: Context, listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post(listener)
    }

    fun setAppMuted(muted: Boolean) {
        isAppMuted = muted
    }

    internal fun load(onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        val errorCode = loadErrorCode
        Handler(Looper.getMainLooper()).post {
            if (errorCode == null) onLoaded() else onFailed(LoadAdError(errorCode, "No fill"))
        }
    }
}

class RequestConfiguration private constructor(val tagForChildDirectedTreatment: Int, val maxAdContentRating: String) {
    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val MAX_AD_CONTENT_RATING_G = "G"
        const val MAX_AD_CONTENT_RATING_PG = "PG"
        const val MAX_AD_CONTENT_RATING_T = "T"
        const val MAX_AD_CONTENT_RATING_MA = "MA"
    }

    fun toBuilder() = Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment).setMaxAdContentRating(maxAdContentRating)

    class Builder {
        private var tag = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
        private var rating = ""
        fun setTagForChildDirectedTreatment(tag: Int) = also { this.tag = tag }
        fun setMaxAdContentRating(rating: String) = also { this.rating = rating }
        fun build() = RequestConfiguration(tag, rating)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

/** How long the user watches a shown ad before closing it. */
internal const val AD_DURATION_MILLIS = 1000L

/** Shows a full-screen ad: shown at once; the reward and the dismissal when the user closes it. */
internal fun showFullScreen(callback: FullScreenContentCallback?, reward: (() -> Unit)? = null) {
    callback?.onAdShowedFullScreenContent()
    Handler(Looper.getMainLooper()).postDelayed({
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }, AD_DURATION_MILLIS)
}
