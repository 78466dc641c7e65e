/*
 * Reward granted by a rewarded ad: custom data, reward type and amount.
 */
package com.melnovel.quizzclub.ads

data class RewardedAdReward(val customData: String?, val type: String, val amount: Int)
