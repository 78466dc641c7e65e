package com.melnovel.quizzclub.ads

/**
 * Additional data for sending within a rewarded ad request.
 *
 * @param customData Optional (can be null) custom data to pass with the rewarded ad.
 */
data class RewardedAdInitializationData(var customData: String? = null)
