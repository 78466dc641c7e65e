// Stand-in for Firebase Cloud Messaging. Not the real SDK: push messages come from Google's
// servers through Google Play services, neither of which is here. The token is a random one kept
// for the install; the host delivers messages and new tokens to the app's FirebaseMessagingService.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() {
            val preferences = ActivityThread.currentApplication().getSharedPreferences("firebase.messaging", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            return Task.completed(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

class RemoteMessage(val data: Map<String, String>)

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
