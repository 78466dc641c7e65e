/*
 * Wraps the ad endpoint. tryLoad fetches initialization data and passes it to its callback, or
 * passes null from the error handler. trySendAdvertisingId posts the advertising id and tracking
 * flag as a JSON body and reports no result.
 */
package com.melnovel.quizzclub.ads

import android.net.Uri
import com.google.gson.JsonObject
import com.melnovel.quizzclub.http.HttpClient
import com.melnovel.quizzclub.http.HttpClientOptions

class AdApi : HttpClient(HttpClientOptions(NAME, uri).setEnableCookie(true)) {

    fun tryLoad(callback: (AdInitializationData?) -> Unit) {
        get("initialize", { callback(null) }, AdInitializationData::class.java, callback)
    }

    fun trySendAdvertisingId(advertisingId: String, isLimitAdTrackingEnabled: Boolean) {
        post("setAdvertisingId") {
            JsonObject().also {
                it.addProperty("AdvertisingId", advertisingId)
                it.addProperty("IsLimitAdTrackingEnabled", isLimitAdTrackingEnabled)
                it.addProperty("AppVersion", 20404)
            }
        }
    }

    companion object {
        private const val NAME = "AppAd"
        /**
         * NAME is added as the last path segment of the base address, so every request path sits
         * below it.
         */
        private val uri = Uri.parse("https://api.trivia.example/api2/").buildUpon().appendPath(NAME).build()
    }
}
