/*
 * Exposes ad actions on the "Ads" channel, turning each incoming message into an IAdManager call
 * whose result goes back to the caller through channelCallback, keyed by the message uid.
 * Interstitial and rewarded shows also broadcast their result through channelPush, so listeners
 * other than the caller learn of it.
 */
package com.melnovel.quizzclub.api

import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.ads.IAdManager
import com.melnovel.quizzclub.ads.RewardedAdInitializationData

class AdApi(owner: MainActivity, private val adManager: IAdManager)
    : ChannelledApi(owner.channel, "Ads") {

    data class CheckRewardedData(var adName: String? = null, var nextAdData: RewardedAdInitializationData? = null)

    data class ShowRewardedData(var adName: String? = null)

    init {
        registerAction("interstitial") { message ->
            adManager.showInterstitialAd { result ->
                channelCallback(message.uid, result)
                channelPush("interstitialadshown", result)
            }
        }

        registerAction("checkRewarded") { message ->
            val data = mapPayload(message, CheckRewardedData::class.java)
            // A missing adName answers false right away instead of subscribing, so the caller
            // still gets a reply.
            if (data.adName == null) {
                channelCallback(message.uid, false)
            } else {
                adManager.subscribeOnRewardedAdLoad(data.adName!!, data.nextAdData) { result ->
                    channelCallback(message.uid, result)
                }
            }
        }

        registerAction("rewarded") { message ->
            val data = mapPayload(message, ShowRewardedData::class.java)
            if (data.adName == null) {
                // Unlike checkRewarded, a missing name replies with null rather than false.
                channelCallback(message.uid, null)
            } else {
                adManager.showRewardedAd(data.adName!!) { result ->
                    channelCallback(message.uid, result)
                    channelPush("rewardedadshown", result)
                }
            }
        }

        registerAction("waitForAdClose") { message ->
            adManager.waitForAdClose {
                // Replies with null when the manager signals the close, and the message payload is
                // not read.
                channelCallback(message.uid, null)
            }
        }
    }
}
