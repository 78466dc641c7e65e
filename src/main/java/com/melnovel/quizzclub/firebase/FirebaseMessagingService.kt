/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. Each message must carry an
 * action, a numeric message id, a known channel name, a title and a body. If any of these is
 * missing or invalid, a failure is logged with the fields' state and nothing is shown. A valid
 * message becomes a notification whose tap reopens MainActivity with the action in a query
 * parameter and the notification extras attached. On Android O or newer, the channel is created
 * before posting. New tokens are handed to FirebaseTokenManager, which keeps them until they are
 * read.
 */
package com.melnovel.quizzclub.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.R
import com.melnovel.quizzclub.logs.fail

internal class FirebaseMessagingService :
    com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        private const val CATEGORY = "Notifications"

        /**
         * Set to true on every tap intent built by showNotification.
         */
        const val IS_NOTIFICATION_EXTRA_NAME = "com.melnovel.quizzclub.firebase.IS_NOTIFICATION"

        /**
         * Carries the optional "tl" value from the message, which may be null.
         */
        const val NOTIFICATION_TRACKING_LABEL_EXTRA_NAME = "com.melnovel.quizzclub.firebase.NOTIFICATION_TRACKING_LABEL"

        /**
         * Matches the enum name exactly, so "GAMES" gives GAMES, while "games" or an absent key
         * gives null, which makes the message invalid.
         */
        private fun findChannelGroup(channel: String?): Channel? {
            if (channel == null) return null
            return Channel.values().firstOrNull { it.name == channel }
        }

        /**
         * True only when every argument is non-null.
         */
        private fun isNotificationDataValid(vararg notificationParams: Any?) = notificationParams.all { value -> value != null }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stores the token and marks it as new, so it can be read once later.
        FirebaseTokenManager.getInstance(this).set(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val action = data["a"]
        // A non-numeric value such as "x1" becomes null and fails validation.
        val messageId = data["m"]?.toIntOrNull()
        val channel = findChannelGroup(data["c"])
        val notificationTitle = data["t"]
        val notificationBody = data["b"]
        if (!isNotificationDataValid(action, messageId, channel, notificationTitle, notificationBody)) {
            // Records only whether the title and body were null, not their text.
            val trackingData = TrackingData(
                action,
                messageId,
                channel?.name,
                notificationTitle == null,
                notificationBody == null)
            fail(CATEGORY, message = "Bad notification data", data = trackingData)
        } else {
            val notificationTrackingLabel = data["tl"]
            // The non-null assertions rely on the validation just above. The tracking label is
            // optional and is not validated.
            showNotification(notificationTitle!!, notificationBody!!, action!!, messageId!!, channel!!, notificationTrackingLabel)
        }
    }

    private fun showNotification(
        title: String,
        body: String,
        action: String,
        messageId: Int,
        channel: Channel,
        trackingLabel: String?) {
        // CLEAR_TOP returns to an existing MainActivity and drops the activities above it. The
        // data is an empty URI with only the qc_anat parameter set to the action.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(IS_NOTIFICATION_EXTRA_NAME, true)
            .putExtra(NOTIFICATION_TRACKING_LABEL_EXTRA_NAME, trackingLabel)
            .setData(Uri.EMPTY.buildUpon()
                .appendQueryParameter("qc_anat", action)
                .build())
        // The message id is the request code, so each notification has its own intent, and
        // UPDATE_CURRENT gives a repeated id the new label. FLAG_IMMUTABLE is required when
        // targeting Android 12 or newer, and ONE_SHOT lets the intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, messageId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The channel id is the enum name, for example "GAMES".
        val channelId = channel.id
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat
            .Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // On Android N or newer with notifications disabled, the method returns before creating
        // the channel or posting. On older versions it always posts.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !notificationManager.areNotificationsEnabled()) {
            return
        }
        // This runs for every message. Creating a channel whose id already exists only updates its
        // name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, channel.getTitle(this), NotificationManager.IMPORTANCE_DEFAULT)
            val description = channel.getDescription(this)
            if (description != null) {
                notificationChannel.description = description
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // The message id is also the notification id, so a repeated id replaces the earlier
        // notification instead of adding another.
        notificationManager.notify(messageId, notificationBuilder.build())
    }

    /**
     * Failure details for malformed messages, holding the parsed values and whether the title and
     * body were null.
     */
    private data class TrackingData(
        private val action: String?,
        private val messageId: Int?,
        private val channel: String?,
        private val titleIsNull: Boolean,
        private val bodyIsNull: Boolean)

    /**
     * Each constant's name is both the expected "c" value and the Android channel id. OTHER has no
     * description resource, so its channel gets no description.
     */
    private enum class Channel {
        GAMES {
            override fun getTitleResourceId(): Int = R.string.notification_channel_games_title
            override fun getDescriptionResourceId(): Int = R.string.notification_channel_games_description },
        OTHER {
            override fun getTitleResourceId(): Int = R.string.notification_channel_other_title
            override fun getDescriptionResourceId(): Int? = null };

        val id get() = name

        protected abstract fun getTitleResourceId(): Int

        protected abstract fun getDescriptionResourceId(): Int?
        fun getTitle(context: Context): String = context.getString(getTitleResourceId())
        fun getDescription(context: Context): String? {
            val resourceId = getDescriptionResourceId()
            return if (resourceId != null) context.getString(resourceId) else null
        }
    }
}
