/*
 * Outcome of a rewarded ad show, holding the granted reward or null.
 */
package com.melnovel.quizzclub.ads

data class RewardedAdResult(val reward: RewardedAdReward?)
