/*
 * Exposes the activity's settings on the "settings" channel. "get" returns them to the caller,
 * "set" saves through the settings provider, provider changes are pushed as "changed", and
 * "resetprogress" reloads the activity with its IP caches reset.
 */
package com.melnovel.quizzclub.api

import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.utils.AppSettings

const val SETTINGS_KEY = "SETTINGS"

class SettingsApi(
  private val owner: MainActivity
) :
  ChannelledApi(owner.channel, "settings") {

  init {
    registerAction("resetprogress") {
      owner.runOnUiThread {
        owner.reload(resetIpCaches = true)
      }
    }

    registerAction("get") {
      channelCallback(it.uid, owner.settingsProvider.settings)
    }

    registerAction("set", AppSettings::class.java) {
      owner.settingsProvider.save(it)
    }

    owner.settingsProvider.onChange {
      channelPush("changed", it)
    }
  }

}
