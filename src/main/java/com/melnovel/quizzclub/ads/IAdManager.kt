/*
 * App-level ad operations: advertising id, initialization, lifecycle, and showing ads; the show,
 * subscribe and wait methods have the same signatures as in IAdProvider.
 */
package com.melnovel.quizzclub.ads

interface IAdManager {
    fun trySendAdvertisingId()
    fun tryInitialize()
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
