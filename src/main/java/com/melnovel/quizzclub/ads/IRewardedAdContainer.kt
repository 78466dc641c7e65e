/*
 * Rewarded container that takes optional data for its next ad and reports loading through a
 * callback.
 */
package com.melnovel.quizzclub.ads

interface IRewardedAdContainer: IAdContainer<RewardedAdResult> {
    fun subscribeOnLoad(nextData: RewardedAdInitializationData?, callback: (Boolean?) -> Unit)
}
