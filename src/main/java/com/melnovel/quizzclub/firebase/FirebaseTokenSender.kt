/*
 * Sends this device's Firebase messaging token to the backend as a JSON POST to the Token action
 * under the Firebase path. The POST also carries the whole-hour time zone offset and an app
 * version code. trySendNewToken sends whatever FirebaseTokenManager already holds, while
 * trySendExistingToken asks FirebaseMessaging for the current token. Both set the shared tokenSent
 * flag, so once either has run, later trySendExistingToken calls on this instance do nothing.
 */
package com.melnovel.quizzclub.firebase

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.melnovel.quizzclub.availability.GooglePlayServicesAvailability
import com.melnovel.quizzclub.http.HttpClient
import com.melnovel.quizzclub.http.HttpClientOptions
import com.melnovel.quizzclub.logs.fail
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class FirebaseTokenSender(private val context: Context) : HttpClient(
    HttpClientOptions(NAME, uri).setEnableCookie(true)
) {
    /**
     * Set to true before any request goes out, so a failed fetch or failed POST is not retried by
     * this instance.
     */
    private val tokenSent = AtomicBoolean(false)

    fun trySendNewToken() {
        FirebaseTokenManager.getInstance(context).tryGet()?.also {
            tokenSent.set(true)
            sendToken(it)
        }
    }

    fun trySendExistingToken() {
        // getAndSet does the check and the claim in one atomic step, so two racing calls cannot
        // both start a fetch.
        if (!GooglePlayServicesAvailability.instance.isAvailable || tokenSent.getAndSet(true))
            return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful)
                fail(NAME, task.exception, "Fetching token failed")
            else
                task.result.let { token ->
                    if (!token.isNullOrEmpty())
                        sendToken(token)
                    else
                        fail(NAME, null, "Token is empty", null, Log.WARN)
                }
        }
    }

    private fun sendToken(value: String) {
        post("Token") {
            JsonObject().apply {
                addProperty("Token", value)
                addProperty("TimeZone", getTimeZoneOffset())
                // Application version code reported to the backend
                addProperty("AppVersion", 20404)
            }
        }
    }

    companion object {
        private val uri = Uri.parse("https://trivia-app.example/api2/").buildUpon().appendPath(NAME).build()
        /**
         * Uses the offset for the current instant, so daylight saving is included, then converts
         * it to whole hours, truncating toward zero: UTC+5:30 gives 19,800,000 ms and returns 5,
         * and UTC-3:30 returns -3.
         */
        internal fun getTimeZoneOffset(): Long {
            val zone = TimeZone.getDefault()
            val offset = zone.getOffset(Calendar.getInstance().timeInMillis)
            return TimeUnit.HOURS.convert(offset.toLong(), TimeUnit.MILLISECONDS)
        }

        private const val NAME = "Firebase"
    }
}
