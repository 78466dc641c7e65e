/*
 * Holds the ad setup that tryLoad parses. Every field defaults to null, so keys missing from the
 * response stay null.
 */
package com.melnovel.quizzclub.ads

import java.util.HashMap

data class AdInitializationData(
    var age: Int? = null,
    var userId: String? = null,
    var platform: String? = null,
    var appId: String? = null,
    var interstitialAdUnitId: String? = null,
    var rewardedAdUnitId: String? = null,
    var rewardedAds: HashMap<String, RewardedAdInitializationData>? = null,
    var reloadDelay: Long? = null,
    var reloadAttempts: Int? = null,
)
