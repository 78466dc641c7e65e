/*
 * Starts MainActivity in several ways and checks what it does first: the splash screen, consent
 * startup, the first URL the WebView loads, analytics for notification opens and the Play services
 * dialog. own is the query appended to every start URL, and After resets the AppLinkData,
 * GoogleApiAvailability and UserMessagingPlatform fields that tests set, so no setup leaks into
 * the next test.
 */
package com.melnovel.quizzclub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.facebook.applinks.AppLinkData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.melnovel.quizzclub.cmp.AdmobCmpProvider
import com.melnovel.quizzclub.cmp.CmpState
import com.melnovel.quizzclub.firebase.FirebaseMessagingService
import com.melnovel.quizzclub.utils.DeviceIdProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppStartTest {
    /**
     * A getter, since deviceId is only set once the app has started.
     */
    private val own get() = "fmc=1&nfemail=1&qc_cav=20404&qc_di=${DeviceIdProvider.deviceId}"
    private val analytics get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun resetStandIns() {
        AppLinkData.deferredTargetUri = null
        AppLinkData.answerDelayMillis = 0
        GoogleApiAvailability.statusCode = ConnectionResult.SUCCESS
        UserMessagingPlatform.failure = null
    }

    private fun viewIntent(uri: String) = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(Uri.parse(uri))

    private fun notificationIntent() = viewIntent("?qc_anat=daily")
        .putExtra(FirebaseMessagingService.IS_NOTIFICATION_EXTRA_NAME, true)
        .putExtra(FirebaseMessagingService.NOTIFICATION_TRACKING_LABEL_EXTRA_NAME, "weekly-quiz")

    @Test
    fun startShowsLoadingRequestsConsentAndLoadsFirstPage() {
        val app = AppDriver().start()
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals("Loading…", app.activity.findViewById<TextView>(R.id.splashScreenMessage).text.toString())
        assertEquals(CmpState.Status.Ready, AdmobCmpProvider.getInstance(app.activity).currentState.status)
        // With no deep link or app link the start URL is the app host's root plus own.
        assertEquals("https://trivia-app.example/?$own", app.loadedUrl)
    }

    @Test
    fun firstPageStillLoadsWhenConsentInitializationThrows() {
        UserMessagingPlatform.failure = IllegalStateException("consent service unreachable")
        val crashes = mutableListOf<Throwable>()
        val host = Thread.currentThread().uncaughtExceptionHandler
        // Any uncaught exception during start is collected instead of crashing, and the handler is
        // restored afterwards; the empty list shows the consent failure was contained.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val app = AppDriver().start()
        app.idle(3000)
        Thread.currentThread().uncaughtExceptionHandler = host
        assertEquals("https://trivia-app.example/?$own", app.loadedUrl)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun deferredAppLinkIsRebuiltOnAppHostWithOwnParametersReplaced() {
        AppLinkData.deferredTargetUri = Uri.parse("https://ads.example/quiz?fmc=0&x=1&qc_di=old")
        val app = AppDriver().start()
        // The link's host is replaced and its path kept; fmc and qc_di are dropped from its query,
        // and own follows the remaining x=1.
        assertEquals("https://trivia-app.example/quiz?x=1&$own", app.loadedUrl)
    }

    @Test
    fun firstPageLoadsAfterThreeSecondsWhenAppLinkAnswersLate() {
        // The app link answers after 10 s but start waits only 3 s: no URL at 2.8 s, the default
        // at 3 s, and the late link changes nothing.
        AppLinkData.answerDelayMillis = 10_000
        AppLinkData.deferredTargetUri = Uri.parse("https://ads.example/late")
        val app = AppDriver().start()
        app.idle(2800)
        assertNull(app.loadedUrl)
        app.idle(200)
        assertEquals("https://trivia-app.example/?$own", app.loadedUrl)
        app.idle(10_000)
        assertEquals("https://trivia-app.example/?$own", app.loadedUrl)
    }

    @Test
    fun deepLinkWithoutOwnParametersKeepsItsQueryAsItIs() {
        val app = AppDriver().start(viewIntent("https://other.example/game/7?a=1&b=%20c&a=2"))
        // The query is kept verbatim, duplicate a and encoded space included, with own appended.
        assertEquals("https://trivia-app.example/game/7?a=1&b=%20c&a=2&$own", app.loadedUrl)
    }

    @Test
    fun notificationOpenIsLoggedAndItsActionLoaded() {
        analytics.events.clear()
        val app = AppDriver().start(notificationIntent())
        // Exactly one event: the app open, tagged push, with the notification's tracking label as
        // item name.
        val (name, params) = analytics.events.single()
        assertEquals(FirebaseAnalytics.Event.APP_OPEN, name)
        assertEquals("push", params.getString(FirebaseAnalytics.Param.ITEM_CATEGORY))
        assertEquals("weekly-quiz", params.getString(FirebaseAnalytics.Param.ITEM_NAME))
        // The data is resolved onto the bare host, so this URL has no slash before the query.
        assertEquals("https://trivia-app.example?qc_anat=daily&$own", app.loadedUrl)
    }

    @Test
    fun notificationReopenedFromRecentsIsNotReplayed() {
        analytics.events.clear()
        // A relaunch from recents logs no event and loads the default URL, not the notification's.
        val app = AppDriver().start(notificationIntent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertTrue(analytics.events.isEmpty())
        assertEquals("https://trivia-app.example/?$own", app.loadedUrl)
    }

    @Test
    fun playServicesProblemShowsItsDialogUntilResultCodeFour() {
        GoogleApiAvailability.statusCode = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        val app = AppDriver().start()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The first argument is the request code: 3 leaves the dialog up, and only 4 closes it.
        shadowOf(app.activity).callOnActivityResult(3, Activity.RESULT_OK, null)
        assertTrue(dialog.isShowing)
        shadowOf(app.activity).callOnActivityResult(4, Activity.RESULT_OK, null)
        assertFalse(dialog.isShowing)
    }
}
