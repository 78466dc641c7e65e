/*
 * Contract AdProvider implements: initialize, react to lifecycle and a new context, show
 * interstitial or named rewarded ads, subscribe to loads, and wait for close; in AdProvider, show
 * callbacks get null when nothing could be shown.
 */
package com.melnovel.quizzclub.ads

interface IAdProvider {
    fun initialize(data: AdInitializationData)
    fun onNewContext()
    fun onPause()
    fun onResume()
    fun showInterstitialAd(callback: (Boolean?) -> Unit)
    fun subscribeOnRewardedAdLoad(
        adName: String,
        nextAdData: RewardedAdInitializationData?,
        callback: (Boolean?) -> Unit,
    )
    fun waitForAdClose(callback: () -> Unit)
    fun showRewardedAd(adName: String, callback: (RewardedAdResult?) -> Unit)
}
