/*
 * Builds a JSON body from four caller-supplied identifiers and passes it, through a lambda, to the
 * inherited post call with the action name MarkAsShown.
 */
package com.melnovel.quizzclub.firebase

import android.net.Uri
import com.google.gson.JsonObject
import com.melnovel.quizzclub.http.HttpClient
import com.melnovel.quizzclub.http.HttpClientOptions

// Reports to the notification center that a notification was shown
class NotificationCenterCallbackSender : HttpClient(
    HttpClientOptions("NotificationCenter", Uri.parse("https://notify.service.example/NotificationStatus"))
) {
    fun send(
        userTrackingId: String,
        notificationId: String,
        notificationGroupId: String,
        project: String
    ) {
        // The body is supplied as a lambda rather than a ready object.
        post("MarkAsShown") {
            JsonObject().apply {
                addProperty("Project", project)
                // The tracking id goes out under the key UserId, not under its parameter name.
                addProperty("UserId", userTrackingId)
                addProperty("NotificationId", notificationId)
                addProperty("NotificationGroupId", notificationGroupId)
            }
        }
    }
}
