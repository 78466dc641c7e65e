package com.melnovel.quizzclub

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnovel.quizzclub.ads.AdManager
import com.melnovel.quizzclub.cmp.AdmobCmpProvider
import com.melnovel.quizzclub.firebase.FirebaseTokenManager
import com.melnovel.quizzclub.utils.BackgroundSound
import com.melnovel.quizzclub.utils.SettingsProvider
import com.melnovel.quizzclub.utils.Singleton
import com.melnovel.quizzclub.webview.CordovaLikeJavascriptInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** Keeps every script evaluated in a WebView, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** The WebView engine's reading of a file chooser's result, which Robolectric lacks. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** Starts the app as Android does and plays the page's part through the bridge. */
class AppDriver {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: RecordingWebView get() = Shadow.extract(activity.webView)
    private var uid = 100

    /** Launches from the manifest's launcher intent, or from the given intent. */
    fun start(intent: Intent? = null): AppDriver {
        resetSingletons()
        val context = RuntimeEnvironment.getApplication()
        // The background track, as the media framework would read it.
        val track = Uri.parse("android.resource://${context.packageName}/${R.raw.background_music}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, track), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<MainActivity>
        // Frames wait for the clock, so the blinking cover doesn't move time on by itself.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(activityClass, launch).setup()
        idle()
        return this
    }

    /** Starts and lets the first page load and finish. */
    fun startLoaded(): AppDriver {
        start()
        idle(3000)
        finishPage()
        return this
    }

    /** Runs the main looper for a while; the default is one frame, as a layout holds posts until then. */
    fun idle(millis: Long = FRAME) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
    }

    /** Answers the oldest open permission request as the user would. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        idle()
    }

    /** The background sound's player, once it has played. */
    val musicPlayer: MediaPlayer?
        get() = BackgroundSound::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(BackgroundSound.getInstance(activity)) as MediaPlayer?

    /** The ad manager as MainActivity holds it. */
    val adManager: AdManager
        get() = MainActivity::class.java.getDeclaredField("adManager").apply { isAccessible = true }.get(activity) as AdManager

    val loadedUrl: String? get() = webView.lastLoadedUrl

    /** Plays the WebView engine finishing the last loaded page. */
    fun finishPage(url: String? = loadedUrl) {
        val client = webView.webViewClient
        client.onPageStarted(activity.webView, url, null)
        client.onPageFinished(activity.webView, url)
        idle()
    }

    /** Sends a call as the page's script does; returns its uid. */
    fun call(context: String, method: String, payload: JsonObject = JsonObject(), idle: Boolean = true): Int {
        val id = uid++
        payload.addProperty("method", method)
        val message = JsonObject().apply {
            addProperty("action", "call")
            addProperty("context", context)
            addProperty("uid", id)
            add("payload", payload)
        }
        (webView.getJavascriptInterface("cordova_iab") as CordovaLikeJavascriptInterface).postMessage(message.toString())
        if (idle) idle()
        return id
    }

    /** The messages native code pushed to the page. */
    val messages: List<JsonObject>
        get() = webView.scripts.filter { it.startsWith("CordovaMessageReceived(") }
            .map { JsonParser.parseString(it.removePrefix("CordovaMessageReceived(").removeSuffix(");")).asJsonObject }

    fun answer(uid: Int, timeoutMillis: Long = 5000): JsonObject = waitFor(timeoutMillis) {
        messages.firstOrNull { it.get("rsp")?.takeUnless { r -> r.isJsonNull }?.asInt == uid }
    }

    fun pushed(context: String, action: String) = messages.filter { it.get("context").asString == context && it.get("action").asString == action }

    fun received(path: String, containing: String = ""): BackendServer.Received = waitFor {
        BackendServer.received.firstOrNull { it.path == path && containing in it.body }
    }

    /** Idles the main looper until the value arrives from the app's threads. */
    fun <T> waitFor(timeoutMillis: Long = 10000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came in $timeoutMillis ms")
    }

    companion object {
        const val FRAME = 17L

        /** Each test starts the app anew, as a new process would. */
        fun resetSingletons() {
            val field = Singleton::class.java.getDeclaredField("instance").apply { isAccessible = true }
            listOf(AdManager, SettingsProvider, BackgroundSound, AdmobCmpProvider).forEach { field.set(it, null) }
            FirebaseTokenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            MainActivity.lastUrl = null
        }
    }
}
