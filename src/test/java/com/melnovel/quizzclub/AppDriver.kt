package com.melnovel.quizzclub

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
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
import org.robolectric.shadows.ShadowWebView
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
        val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<MainActivity>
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

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
    }

    val loadedUrl: String? get() = webView.lastLoadedUrl

    /** Plays the WebView engine finishing the last loaded page. */
    fun finishPage(url: String? = loadedUrl) {
        val client = webView.webViewClient
        client.onPageStarted(activity.webView, url, null)
        client.onPageFinished(activity.webView, url)
        idle()
    }

    /** Sends a call as the page's script does; returns its uid. */
    fun call(context: String, method: String, payload: JsonObject = JsonObject()): Int {
        val id = uid++
        payload.addProperty("method", method)
        val message = JsonObject().apply {
            addProperty("action", "call")
            addProperty("context", context)
            addProperty("uid", id)
            add("payload", payload)
        }
        (webView.getJavascriptInterface("cordova_iab") as CordovaLikeJavascriptInterface).postMessage(message.toString())
        idle()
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

    fun received(path: String, timeoutMillis: Long = 10000): BackendServer.Received = waitFor(timeoutMillis) {
        BackendServer.received.firstOrNull { it.path == path }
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
        /** Each test starts the app anew, as a new process would. */
        fun resetSingletons() {
            val field = Singleton::class.java.getDeclaredField("instance").apply { isAccessible = true }
            listOf(AdManager, SettingsProvider, BackgroundSound, AdmobCmpProvider).forEach { field.set(it, null) }
            FirebaseTokenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            MainActivity.lastUrl = null
        }
    }
}
