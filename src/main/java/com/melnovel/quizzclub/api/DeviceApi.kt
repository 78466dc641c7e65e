/*
 * Answers a "get" call in the "device" context with a version string plus the device id,
 * manufacturer, model and OS release, read from DeviceIdProvider and android.os.Build.
 */
package com.melnovel.quizzclub.api

import android.os.Build
import com.google.gson.JsonObject
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.utils.DeviceIdProvider

class DeviceApi(private val owner: MainActivity) : ChannelledApi(owner.channel, "device") {
    init {
        registerAction("get") {
            val payload = JsonObject()

            payload.addProperty("version", "2.4.4")

            val deviceInfo = JsonObject()
            deviceInfo.addProperty("uuid", DeviceIdProvider.deviceId)
            deviceInfo.addProperty("manufacturer", Build.MANUFACTURER)
            deviceInfo.addProperty("model", Build.MODEL)
            deviceInfo.addProperty("version", Build.VERSION.RELEASE)
            payload.add("device", deviceInfo)

            // Replies to the calling message by its uid; "get" is the only action registered in
            // this context.
            channelCallback(it.uid, payload)
        }
    }
}
