/*
 * Records a rewarded-video load subscription for IronSource: the caller's callback and custom data
 * are stored, and the callback is answered at once if a video is already available.
 */
package com.melnovel.quizzclub.ads.ironSource

import com.ironsource.mediationsdk.IronSource
import com.melnovel.quizzclub.ads.AdTrackingData
import com.melnovel.quizzclub.ads.RewardedAdInitializationData

class IronSourceRewardedAdHelper(
    val trackingData: AdTrackingData
) {
    /**
     * Defaults to a no-op, so invoking it when nobody has subscribed does nothing.
     */
    var loadCallback: (Boolean) -> Unit = {}
    var customData: String? = null

    fun subscribeOnLoad(nextData: RewardedAdInitializationData?, callback: (Boolean) -> Unit) {
        this.customData = nextData?.customData
        this.loadCallback = callback
        // Video already available: answer right away and drop the pending callback
        if (IronSource.isRewardedVideoAvailable()) {
            loadCallback = {}
            callback(true)
        }
    }
}
