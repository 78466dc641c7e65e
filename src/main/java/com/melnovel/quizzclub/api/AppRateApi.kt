/*
 * Handles the "rate" action on the "apprate" channel by opening the app's store listing. It tries
 * the market scheme first and falls back to the web page when no activity can handle that intent.
 */
package com.melnovel.quizzclub.api

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.melnovel.quizzclub.MainActivity

class AppRateApi(private val owner: MainActivity)
    : ChannelledApi(owner.channel, "apprate") {

    init {
        registerAction("rate") {
            try {
                owner.startActivity(getRateIntent("market://details"))
            } catch (anfe: ActivityNotFoundException) {
                owner.startActivity(getRateIntent("https://play.google.com/store/apps/details"))
            }
        }
    }

    private fun getRateIntent(url: String): Intent {
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse(String.format("%s?id=%s", url, owner.applicationContext.packageName))
        ).apply {
            // These flags keep the listing out of the back stack and open it as a new task
            // document.
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        }
    }
}
