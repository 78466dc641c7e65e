/*
 * Checks how incoming push messages become notifications and how bad ones are reported instead. It
 * also checks how a new push token is uploaded, and how the notification center is told a
 * notification was shown. The messaging service is found and built the way the host would build
 * it, then its callbacks are called directly with data maps. Results are read from the shadow
 * NotificationManager and from requests the local backend recorded.
 */
package com.melnovel.quizzclub

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import backend.BackendServer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.melnovel.quizzclub.firebase.NotificationCenterCallbackSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PushTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read takes a fresh shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun startBackend() = BackendServer.start()

    /** The service the manifest registers for push messages, created as the host creates it. */
    private fun messagingService(): FirebaseMessagingService {
        // single fails the test unless exactly one service in this package handles the
        // MESSAGING_EVENT action. Building it through Robolectric runs its create step before use.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        val name = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(name) as Class<Service>
        return Robolectric.buildService(serviceClass, intent).create().get() as FirebaseMessagingService
    }

    @Test
    fun pushMessageShowsNotificationOnItsChannelWithTapAction() {
        val service = messagingService()
        // As the asserts below show, in the data map m is the notification id and c the channel. t
        // and b are the title and text, a is the action put into the tap uri, and tl is the
        // tracking label.
        service.onMessageReceived(RemoteMessage(mapOf("a" to "daily", "m" to "12", "c" to "GAMES", "t" to "Quiz time", "b" to "New questions", "tl" to "weekly")))
        service.onMessageReceived(RemoteMessage(mapOf("a" to "news", "m" to "13", "c" to "OTHER", "t" to "Hello", "b" to "Read on")))

        val games = shadowOf(notifications.getNotification(12))
        assertEquals("Quiz time", games.contentTitle)
        assertEquals("New questions", games.contentText)
        // The GAMES channel gets a display name and a description string.
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel("GAMES")
        assertEquals("Games", channel.name)
        assertEquals(context.getString(R.string.notification_channel_games_description), channel.description)
        // Tapping opens MainActivity with the action as a qc_anat query. Its extras mark the tap
        // as coming from a notification and carry the label.
        val tap = shadowOf(notifications.getNotification(12).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("?qc_anat=daily", tap.dataString)
        assertTrue(tap.getBooleanExtra("com.melnovel.quizzclub.firebase.IS_NOTIFICATION", false))
        assertEquals("weekly", tap.getStringExtra("com.melnovel.quizzclub.firebase.NOTIFICATION_TRACKING_LABEL"))

        assertEquals("Hello", shadowOf(notifications.getNotification(13)).contentTitle)
        // The OTHER channel is created with no description.
        assertNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel("OTHER").description)

        // Each notification's tap carries its own label, also for the same action or a repeated id.
        fun label(id: Int) = shadowOf(notifications.getNotification(id).contentIntent).savedIntent.getStringExtra("com.melnovel.quizzclub.firebase.NOTIFICATION_TRACKING_LABEL")
        service.onMessageReceived(RemoteMessage(mapOf("a" to "daily", "m" to "14", "c" to "GAMES", "t" to "Quiz", "b" to "More", "tl" to "monthly")))
        assertEquals("weekly", label(12))
        assertEquals("monthly", label(14))
        service.onMessageReceived(RemoteMessage(mapOf("a" to "daily", "m" to "14", "c" to "GAMES", "t" to "Quiz", "b" to "More", "tl" to "yearly")))
        assertEquals("yearly", label(14))
    }

    @Test
    fun pushMessageWithMissingOrUnknownFieldIsLoggedNotShown() {
        val service = messagingService()
        // Message 20 has no title and message 21 names a NEWS channel. Neither is shown, and each
        // is sent to the bulk log with its message id.
        service.onMessageReceived(RemoteMessage(mapOf("a" to "daily", "m" to "20", "c" to "GAMES", "b" to "no title")))
        service.onMessageReceived(RemoteMessage(mapOf("a" to "daily", "m" to "21", "c" to "NEWS", "t" to "t", "b" to "b")))
        assertEquals(0, notifications.size())
        val log = AppDriver().waitFor {
            BackendServer.received.firstOrNull { """"messageId":20""" in it.body && """"titleIsNull":true""" in it.body }
        }
        assertTrue("Bad notification data" in log.body)
        AppDriver().received("/api2/FailureReport/BulkLog", """"messageId":21""")
    }

    @Test
    fun newTokenIsKeptAndSentOnceAfterTheNextPage() {
        messagingService().onNewToken("token-from-host")
        // The token delivered before launch is uploaded, together with the numeric app version,
        // once the app starts.
        val app = AppDriver().startLoaded()
        val body = JsonParser.parseString(app.received("/api2/Firebase/Token", "token-from-host").body).asJsonObject
        assertEquals(20404, body.get("AppVersion").asInt)
        app.finishPage()
        app.call("firebase", "token")
        // Waits half a second for any second upload. The token count must stay at one after the
        // page asks for the token again.
        Thread.sleep(500)
        assertEquals(1, BackendServer.received.count { it.path == "/api2/Firebase/Token" })
    }

    @Test
    fun notificationCenterIsToldANotificationWasShown() {
        NotificationCenterCallbackSender().send("user-1", "notification-2", "group-3", "trivia")
        // Gson compares JSON objects by their members, so key order in the body does not matter.
        // The four send arguments map to UserId, NotificationId, NotificationGroupId and Project.
        val body = JsonParser.parseString(AppDriver().received("/NotificationStatus/MarkAsShown").body).asJsonObject
        assertEquals(
            JsonParser.parseString("""{"Project":"trivia","UserId":"user-1","NotificationId":"notification-2","NotificationGroupId":"group-3"}"""),
            body,
        )
    }
}
