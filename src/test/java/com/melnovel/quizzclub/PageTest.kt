/*
 * Drives the main activity under Robolectric to check how the web page host reacts to page events.
 * It covers the loading cover and its texts, retries after load errors, renderer loss,
 * connectivity changes, link routing, downloads, file choosing and background music. Each test
 * starts an AppDriver and calls the WebViewClient or WebChromeClient methods directly on the
 * recorded WebView. It advances the looper with idle or waitFor, then asserts on views, started
 * intents, scripts run in the page and requests the local backend received.
 */
package com.melnovel.quizzclub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import backend.BackendServer
import com.facebook.ads.AdSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.JsonObject
import com.melnovel.quizzclub.ads.AdManager
import com.melnovel.quizzclub.ads.adMob.AdMobAdProvider
import com.melnovel.quizzclub.firebase.FirebaseTokenManager
import com.melnovel.quizzclub.utils.DeviceIdProvider
import com.melnovel.quizzclub.webview.InAppChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, ShadowFileChooserParams::class])
@Suppress("DEPRECATION")
class PageTest {
    /**
     * A getter, so every use reads the current Robolectric application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Lookups for the cover, its message text and its action row. As the tests below use them,
     * action child 0 retries and child 1 opens the report dialog.
     */
    private fun cover(app: AppDriver) = app.activity.findViewById<View>(R.id.splashScreen)
    private fun coverText(app: AppDriver) = app.activity.findViewById<TextView>(R.id.splashScreenMessage).text.toString()
    private fun actions(app: AppDriver) = app.activity.findViewById<ViewGroup>(R.id.splashScreenActions)

    @Test
    fun finishedPageHidesCoverAttachesBridgeAndRunsPerPageActions() {
        BackendServer.start()
        // Stored before start so the consent step finds this additional consent string. The
        // Firebase token is set beforehand so its upload can be asserted later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_AddtlConsent", "2~~dv.89").commit()
        FirebaseTokenManager.getInstance(context).set(context, "new-token")
        val app = AppDriver().start()
        app.idle(3000)
        val client = app.webView.webViewClient
        // The device call is made after the page starts but before it finishes, and no answer
        // arrives yet. Only onPageFinished lets the answer for that uid through.
        client.onPageStarted(app.activity.webView, app.loadedUrl, null)
        val uid = app.call("device", "get")
        assertTrue(app.messages.isEmpty())
        client.onPageFinished(app.activity.webView, app.loadedUrl)
        assertEquals(View.GONE, cover(app).visibility)
        assertEquals(View.VISIBLE, app.activity.webView.visibility)
        assertEquals(DeviceIdProvider.deviceId, app.answer(uid).getAsJsonObject("payload").getAsJsonObject("device").get("uuid").asString)
        // The device id is written into the page as an fqz_d cookie with an expiry. A second
        // script maps window.webkit.messageHandlers.cordova_iab to the bridge object.
        assertTrue(app.webView.scripts.any { "fqz_d=${DeviceIdProvider.deviceId}; expires=" in it })
        assertTrue("window.webkit={messageHandlers:{cordova_iab:cordova_iab}}" in app.webView.scripts)
        assertTrue(""""Token":"new-token"""" in app.received("/api2/Firebase/Token").body)
        // Consent status and the Audience Network data processing options are checked right after
        // the page finishes. The AdMob provider is polled for, since it may not be ready at once.
        assertEquals(3, UserMessagingPlatform.getConsentInformation(context).consentStatus)
        assertArrayEquals(arrayOf("LDU"), AdSettings.dataProcessingOptions)
        app.waitFor { AdManager.getInstance(app.activity).provider as? AdMobAdProvider }
        // The advertising id comes from the Play services client as the test sees it, and it must
        // appear in the setAdvertisingId request body.
        val advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).id!!
        assertTrue(advertisingId in app.received("/api2/AppAd/setAdvertisingId").body)
    }

    @Test
    fun pageErrorRetriesWithGrowingDelayThenFailureCoverRetryReloads() {
        val app = AppDriver().start()
        val url = app.loadedUrl
        val view = app.activity.webView
        val client = app.webView.webViewClient
        client.onPageStarted(view, url, null)
        // Each host lookup error schedules one reload after 3000 ms times the attempt number:
        // 3000, 6000, then 9000 ms. Checking 100 ms before the deadline and again at it pins each
        // delay exactly.
        for (attempt in 1..3) {
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url)
            app.idle(3000L * attempt - 100)
            assertEquals(attempt - 1, app.webView.reloadInvocations)
            app.idle(100)
            assertEquals(attempt, app.webView.reloadInvocations)
        }
        // A fourth error schedules no reload, even over 20 s. Instead, the cover shows the failure
        // text together with its action buttons.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url)
        app.idle(20_000)
        assertEquals(3, app.webView.reloadInvocations)
        assertEquals(View.VISIBLE, cover(app).visibility)
        assertEquals(context.getString(R.string.loadingcover_failure), coverText(app))
        assertEquals(View.VISIBLE, actions(app).visibility)

        // Navigating away first shows that retry reloads the original url, not whatever the
        // WebView holds. The cover then returns to the loading text and hides the actions.
        view.loadUrl("about:blank")
        actions(app).getChildAt(0).performClick()
        app.idle()
        assertEquals(url, app.loadedUrl)
        assertEquals(context.getString(R.string.loadingcover_loading), coverText(app))
        assertEquals(View.GONE, actions(app).visibility)
    }

    @Test
    fun reportIsSentThroughLogsAndThanked() {
        BackendServer.start()
        val app = AppDriver().start()
        // The second cover action opens the dialog tagged ReportDialogFragment. The typed text
        // goes out as a bulk log request, and a thank-you toast appears.
        actions(app).getChildAt(1).performClick()
        app.idle()
        val fragment = app.activity.supportFragmentManager.findFragmentByTag("ReportDialogFragment") as DialogFragment
        val dialog = fragment.dialog as AlertDialog
        findEditText(dialog.window!!.decorView)!!.setText("The quiz froze on question 3")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals(context.getString(R.string.report_thanks), ShadowToast.getTextOfLatestToast())
        app.received("/api2/FailureReport/BulkLog", "The quiz froze on question 3")
    }

    /**
     * Depth-first search, in child order, for the first EditText under a view; returns null when
     * the tree holds none.
     */
    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

    @Test
    fun goneRendererRebuildsWebViewAndReloadsLastUrl() {
        val app = AppDriver().start()
        app.idle(3000)
        app.finishPage()
        val old = app.activity.webView
        // Simulates a renderer that crashed. Returning true from onRenderProcessGone tells the
        // WebView the app handled the loss, so the process keeps running.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(app.webView.webViewClient.onRenderProcessGone(old, detail))
        assertEquals(context.getString(R.string.loadingcover_failure), coverText(app))
        // Rebuilding is asynchronous, so the wait ends only once the activity holds a WebView
        // other than the old one and a url has been loaded. The new view must load
        // MainActivity.lastUrl, and the old one must have been destroyed.
        val rebuilt = app.waitFor { app.activity.webView.takeIf { it !== old && app.loadedUrl != null } }
        assertEquals(MainActivity.lastUrl.toString(), Shadow.extract<RecordingWebView>(rebuilt).lastLoadedUrl)
        assertTrue(Shadow.extract<RecordingWebView>(old).wasDestroyCalled())
    }

    @Test
    fun offlineShowsOfflineCoverOnLoadedPageAndOnlineHidesIt() {
        val app = AppDriver().start()
        app.idle(3000)
        app.finishPage()
        // Connectivity changes are simulated by calling every registered network callback
        // directly, on a page that already finished loading. On loss the cover appears with the
        // offline text; on availability it hides again.
        val callbacks = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(7)
        callbacks.forEach { it.onLost(network) }
        app.idle()
        assertEquals(View.VISIBLE, cover(app).visibility)
        assertEquals(context.getString(R.string.loadingcover_offline), coverText(app))
        callbacks.forEach { it.onAvailable(network) }
        app.idle()
        assertEquals(View.GONE, cover(app).visibility)
    }

    @Test
    fun outsideLinksOpenInAnotherAppAndBackWalksHistory() {
        val app = AppDriver().start()
        val client = app.webView.webViewClient
        val view = app.activity.webView
        // Returning false lets the WebView itself load the app's own host and a subdomain of the
        // alt host. An outside host returns true and is handed to another app through an
        // ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://trivia-app.example/quiz/2"))
        assertFalse(client.shouldOverrideUrlLoading(view, "https://cdn.trivia-alt.example/a.png"))
        assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/story"))
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/story", started.dataString)

        // Back walks WebView history only while it can go back. With history, goBack runs and the
        // key is consumed. Without it, goBack is not called again, so the count stays at 1.
        app.webView.setCanGoBack(true)
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        app.webView.setCanGoBack(false)
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, app.webView.goBackInvocations)
    }

    @Test
    fun ownDownloadLinkOffersOtherAppsAndItsChromiumErrorIsIgnored() {
        val app = AppDriver().start()
        val url = "https://trivia-app.example/files/answers.pdf"
        val packageManager = shadowOf(context.packageManager)
        // The view intent for the pdf url is made to resolve to this app and to two others.
        for (packageName in listOf(context.packageName, "com.reader", "com.viewer")) {
            packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), ResolveInfo().apply {
                activityInfo = ActivityInfo().also { it.packageName = packageName; it.name = "$packageName.Open" }
            })
        }
        shadowOf(app.activity).clearNextStartedActivities()
        // A download from a host that is not the app's own starts no activity.
        app.webView.downloadListener.onDownloadStart("https://files.example/x.apk", "", "", "", 0)
        assertNull(shadowOf(app.activity).nextStartedActivity)

        // For the app's own file, the chooser's main intent targets the first other app and the
        // remaining apps become initial intents. This app's own package is left out.
        app.webView.downloadListener.onDownloadStart(url, "", "", "application/pdf", 10)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("com.reader", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
        val others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).`package` }
        assertEquals(listOf("com.viewer"), others)

        val client = app.webView.webViewClient
        // The net::ERR_FAILED reported for the url handed off as a download gets no retry, even
        // after 10 s.
        client.onPageStarted(app.activity.webView, url, null)
        client.onReceivedError(app.activity.webView, WebViewClient.ERROR_UNKNOWN, "net::ERR_FAILED", url)
        app.idle(10_000)
        assertEquals(0, app.webView.reloadInvocations)
    }

    @Test
    fun fileChooserResultGoesBackToPageAfterStoragePermission() {
        val app = AppDriver().start()
        app.answerPermissions(granted = false)
        var chosen: Array<Uri>? = null
        var failures = 3
        // createIntent throws SecurityException on its first three calls and only then returns an
        // image GET_CONTENT intent. So a chooser opens only after the client retries following the
        // permission answers.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent(): Intent {
                if (failures-- > 0) throw SecurityException("no storage permission")
                return Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            }
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
        }
        val chromeClient = app.webView.webChromeClient as InAppChromeClient
        // Denied, the retried chooser fails again and is logged, not thrown.
        assertTrue(chromeClient.onShowFileChooser(app.activity.webView, ValueCallback { chosen = it }, params))
        app.answerPermissions(granted = false)
        assertTrue(chromeClient.onShowFileChooser(app.activity.webView, ValueCallback { chosen = it }, params))
        // Once storage permission is granted, the chooser starts for result with request code 2. A
        // picked uri delivered back reaches the page's callback as a one-element array.
        app.answerPermissions(granted = true)
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(2, request.requestCode)
        val picked = Uri.parse("content://media/images/7")
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)

        // The legacy chooser's result comes back under code 1.
        var legacy: Uri? = null
        // The legacy callback takes a single uri rather than an array.
        chromeClient.openFileChooser(ValueCallback { legacy = it }, "image/*", "")
        val legacyRequest = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(1, legacyRequest.requestCode)
        shadowOf(app.activity).receiveResult(legacyRequest.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, legacy)
    }

    @Test
    fun musicPlaysOnShownPageInForegroundAndStopsForCoversPauseAndMusicOff() {
        // No player exists before the page finishes, even after 3 s. Finishing the shown page
        // starts playback.
        val app = AppDriver().start()
        app.idle(3000)
        assertNull(app.musicPlayer)
        app.finishPage()
        assertTrue(app.musicPlayer!!.isPlaying)

        // Playback needs three things at once: no cover shown, the activity in the foreground, and
        // music on in settings. Hiding the cover while paused does not start it; resume does.
        app.activity.showSplashScreen("cover")
        assertFalse(app.musicPlayer!!.isPlaying)
        app.activity.hideSplashScreen()
        assertTrue(app.musicPlayer!!.isPlaying)

        app.controller.pause()
        assertFalse(app.musicPlayer!!.isPlaying)
        app.activity.hideSplashScreen()
        assertFalse(app.musicPlayer!!.isPlaying)
        app.controller.resume()
        assertTrue(app.musicPlayer!!.isPlaying)

        // The page switches music through the settings bridge call, with the music flag carried in
        // the payload.
        app.call("settings", "set", JsonObject().apply { addProperty("music", false) })
        assertFalse(app.musicPlayer!!.isPlaying)
        app.call("settings", "set", JsonObject().apply { addProperty("music", true) })
        assertTrue(app.musicPlayer!!.isPlaying)
    }
}
