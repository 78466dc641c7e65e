/*
 * Hosts the app's web content in one WebView and connects native services to it. onCreate sets up
 * crash reporting, the view binding, the notification permission, shared singletons, the WebView
 * and the API objects, in that order. After consent initialization it loads a start URL taken from
 * the launch intent, then the last saved URL, then a deferred app link. reload builds every page
 * URL from a fixed base plus the deep link's path and query, then adds the app's own parameters.
 * restartWebView rebuilds the WebView after a growing delay, and a splash screen covers the
 * WebView while pages load and after failures.
 */
package com.melnovel.quizzclub

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope

import com.facebook.ads.AdSettings
import com.facebook.applinks.AppLinkData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melnovel.quizzclub.ads.AdManager
import com.melnovel.quizzclub.ads.IAdManager
import com.melnovel.quizzclub.api.AdApi
import com.melnovel.quizzclub.api.AppRateApi
import com.melnovel.quizzclub.api.CmpApi
import com.melnovel.quizzclub.api.DeviceApi
import com.melnovel.quizzclub.api.FirebaseApi
import com.melnovel.quizzclub.api.SettingsApi
import com.melnovel.quizzclub.api.SocialApi
import com.melnovel.quizzclub.api.StoreApi
import com.melnovel.quizzclub.availability.GooglePlayServicesAvailability
import com.melnovel.quizzclub.channel.ActionChannel
import com.melnovel.quizzclub.cmp.AdmobCmpProvider
import com.melnovel.quizzclub.cmp.CmpVendor
import com.melnovel.quizzclub.cmp.CmpVendorConsentType
import com.melnovel.quizzclub.cmp.ICmpProvider
import com.melnovel.quizzclub.databinding.ActivityMainBinding
import com.melnovel.quizzclub.downloads.AppDownloadListener
import com.melnovel.quizzclub.firebase.FirebaseMessagingService
import com.melnovel.quizzclub.firebase.FirebaseTokenManager
import com.melnovel.quizzclub.firebase.FirebaseTokenSender
import com.melnovel.quizzclub.logs.debug
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.BackgroundSound
import com.melnovel.quizzclub.utils.DeviceIdProvider
import com.melnovel.quizzclub.utils.SettingsProvider
import com.melnovel.quizzclub.webview.CordovaLikeJavascriptInterface
import com.melnovel.quizzclub.webview.IWebView
import com.melnovel.quizzclub.webview.InAppChromeClient
import com.melnovel.quizzclub.webview.InAppWebViewClient

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), IWebView, IReporter {
    companion object {
        /**
         * Kept in the companion, so it outlives a single activity instance: onCreate falls back to
         * it when the intent has no URI, and restartWebView reloads it. updateLastUrl writes it
         * under the class monitor.
         */
        var lastUrl: Uri? = null

        /**
         * Android sets this flag when the task is reopened from the recents screen and redelivers
         * the original intent, so tryGetIntentUri uses it to ignore an old notification intent.
         */
        private fun wasLaunchedFromRecentApps(intent: Intent): Boolean {
            return (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        }
    }

    /**
     * Replaced in restartWebView, so the webView getter below always returns the current view,
     * never a destroyed one.
     */
    private lateinit var binding: ActivityMainBinding

    lateinit var analytics: FirebaseAnalytics
    lateinit var channel: ActionChannel
    lateinit var settingsProvider: SettingsProvider
    lateinit var backgroundSound: BackgroundSound
    internal lateinit var downloadListener: AppDownloadListener
    private lateinit var firebaseTokenSender: FirebaseTokenSender
    private lateinit var adManager: IAdManager
    private lateinit var cmpProvider: ICmpProvider
    private lateinit var webChromeClient: InAppChromeClient

    /**
     * hideSplashScreen plays background sound only while this is true, so a page that finishes
     * loading while the app is paused stays silent.
     */
    var isForeground: Boolean = true
    val webView: WebView
        get() = binding.webView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val deviceId = DeviceIdProvider.tryInitialize(this)
            FirebaseCrashlytics.getInstance().setUserId(deviceId)
        } catch (e: Throwable) {
            fail("MainActivity", e, "Failed to initialize FirebaseCrashlytics")
        }

        // Must be inflated before initializeWebView and showSplashScreen, which both read the
        // binding.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        requestNotificationPermissions()

        analytics = FirebaseAnalytics.getInstance(this)
        // channel must exist before initializeWebView, because the JavaScript interface wraps it.
        channel = ActionChannel(this)
        settingsProvider = SettingsProvider.getInstance(this)
        backgroundSound = BackgroundSound.getInstance(this)
        downloadListener = AppDownloadListener(this)
        firebaseTokenSender = FirebaseTokenSender(this)
        adManager = AdManager.getInstance(this)
        cmpProvider = AdmobCmpProvider.getInstance(this)

        initializeWebView()

        AppRateApi(this)
        SettingsApi(this)
        SocialApi(this)
        StoreApi(this)
        DeviceApi(this)
        FirebaseApi(this, firebaseTokenSender)
        AdApi(this, adManager)
        CmpApi(this, cmpProvider)

        GooglePlayServicesAvailability.instance.updateAvailabilityStatus(this, true)

        // This blinking splash stays up through the first load, because the reload calls below
        // pass showSplashScreen = false.
        showSplashScreen(resources.getString(R.string.loadingcover_loading), blink = true)

        // initialize() sits in try/catch/finally, so the first page still loads if consent
        // initialization throws. The error is logged.
        lifecycleScope.launch {
            try {
                cmpProvider.initialize()
            } catch (e: Throwable) {
                fail("MainActivity", e, "Failed to initialize consent")
            } finally {
                // Priority order: the intent's URI, then lastUrl left by an earlier instance, then
                // loadFirstUrl's deferred app link path.
                val uri =
                    tryGetIntentUri() ?: lastUrl
                if (uri != null) {
                    reload(uri, showSplashScreen = false)
                } else {
                    loadFirstUrl()
                }
            }
        }
    }

    fun updateLastUrl(value: Uri?) {
        synchronized(MainActivity::class.java) {
            lastUrl = value
        }
    }

    /**
     * Races the Facebook deferred app link fetch against a 3000 ms timer. The flag starts true,
     * and whichever side calls getAndSet(false) first wins, so only one of them reloads. Example:
     * the callback arrives at 1 s and reloads with its targetUri, or with the base URL when that
     * is null; the timer at 3 s then sees false and does nothing. If the callback arrives at 4 s,
     * the timer has already loaded the base URL and the callback is only logged.
     */
    private fun loadFirstUrl() {
        val callbackFired = AtomicBoolean(true)
        AppLinkData.fetchDeferredAppLinkData(this) { appLinkData ->
            if (callbackFired.getAndSet(false)) {
                runOnUiThread {
                    reload(appLinkData?.targetUri, showSplashScreen = false)
                }
            } else {
                fail("MainActivity", message = "Facebook app link callback called too late", data = appLinkData?.targetUri)
            }
        }
        // The Handler uses the main looper, so the timeout branch already runs on the UI thread.
        Handler(mainLooper).postDelayed({
            if (callbackFired.getAndSet(false)) {
                fail("MainActivity", message = "Facebook app link waiting timeout")
                reload(showSplashScreen = false)
            }
        }, 3000)
    }

    /**
     * The POST_NOTIFICATIONS runtime permission exists only from API 33. The request is made only
     * when the permission is not granted and no rationale is due. The result reaches
     * onRequestPermissionsResult, which offers it to webChromeClient first.
     */
    private fun requestNotificationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 5)
                }
            } catch (e: Throwable) {
                fail("MainActivity", e, "Failed to request notification permissions")
            }
        }
    }

    /**
     * Returns the intent's data URI, or null when there is no intent or when a notification intent
     * was relaunched from recents. That early return comes before the analytics call, so a
     * reopened task neither logs APP_OPEN again nor reopens the notification's link.
     */
    private fun tryGetIntentUri(): Uri? {
        if (intent == null) {
            return null
        }
        val isNotification = intent.getBooleanExtra(FirebaseMessagingService.IS_NOTIFICATION_EXTRA_NAME, false)
        if (isNotification) {
            if (wasLaunchedFromRecentApps(intent)) {
                return null
            }
        }
        if (isNotification) {
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "push")
                putString(FirebaseAnalytics.Param.ITEM_NAME, intent.getStringExtra(FirebaseMessagingService.NOTIFICATION_TRACKING_LABEL_EXTRA_NAME))
            }
            analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle)
        }
        // This can be null even for a notification, and then onCreate falls back to lastUrl or
        // loadFirstUrl.
        return intent.data
    }

    /**
     * Runs in onCreate and again for each rebuilt view in restartWebView, so any setting added
     * here applies to both.
     */
    private fun initializeWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(false)
            // The suffix is added to the view's own user agent. Each call configures a fresh
            // WebView, so the suffix appears only once.
            userAgentString += "; QuizzClubApp"
        }

        // Pages reach this object as window.cordova_iab. onDestroy removes it by the same name, so
        // the two strings must match.
        webView.addJavascriptInterface(CordovaLikeJavascriptInterface(channel), "cordova_iab")
        webView.webViewClient = InAppWebViewClient(this)
        webChromeClient = InAppChromeClient(this)
        webView.webChromeClient = webChromeClient
        webView.setDownloadListener(downloadListener)

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Remote debugging of web contents is turned on only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    /**
     * First sends the messaging token, then, in a coroutine, shows the consent form if needed and
     * reads the resulting consent. Without full Facebook consent it sets restricted data
     * processing options before ads initialize. Ads are initialized only after that point, so the
     * restriction is already in place.
     */
    fun executeEachPageActions() {
        firebaseTokenSender.trySendNewToken()
        lifecycleScope.launch {
            cmpProvider.tryShowConsentForm()
            val consent = cmpProvider.currentState.consent
            if (consent.getVendorConsent(CmpVendor.Facebook) != CmpVendorConsentType.Full) {
                AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
            }
            adManager.tryInitialize()
            adManager.trySendAdvertisingId()
        }
    }

    /**
     * Doubles on each restart: 250, 500, 1000, … 16000, then 32000 is capped to 30000.
     */
    private var restartTimeout = 250L
    private val MAX_RESTART_TIMEOUT = 30 * 1000L

    /**
     * Shows the failure message without blinking, waits restartTimeout, then swaps in a new
     * WebView on the UI thread. It runs in GlobalScope, so the wait is not cancelled with
     * lifecycleScope; the isDestroyed check below covers that case.
     */
    fun restartWebView() {
        showSplashScreen(resources.getString(R.string.loadingcover_failure))
        GlobalScope.launch {
            try {
                delay(restartTimeout)
            } catch (e: Throwable) {
                fail("Global", e)
                return@launch
            }
            try {
                if (restartTimeout < MAX_RESTART_TIMEOUT) {
                    restartTimeout = (restartTimeout * 2).coerceAtMost(MAX_RESTART_TIMEOUT)
                }
                runOnUiThread {
                    // A destroyed activity gets no new WebView.
                    if (isDestroyed) return@runOnUiThread
                    // Detached before the old view is destroyed, so the old view no longer feeds
                    // the channel.
                    channel.detach()
                    val parent = webView.parent as ViewGroup
                    // The new root takes the old parent's layout params. It is inflated against
                    // the parent with attachToRoot false, so only its params resolve against the
                    // parent.
                    val layoutParams = parent.layoutParams
                    parent.removeView(webView)
                    webView.destroy()
                    binding = ActivityMainBinding.inflate(layoutInflater, parent, false)
                    setContentView(binding.root, layoutParams)
                    initializeWebView()
                    // The rebuilt view has no history, so it reopens lastUrl, or the base URL when
                    // lastUrl is null.
                    reload(lastUrl)
                    hideSplashScreen()
                }
            } catch (e: Throwable) {
                fail("Global", e)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        backgroundSound.pause()
        isForeground = false
        // Token changes are saved on every pause.
        FirebaseTokenManager.getInstance(this).saveChanges(this)
        adManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        backgroundSound.resume()
        isForeground = true
        GooglePlayServicesAvailability.instance.updateAvailabilityStatus(this, false)
        adManager.onResume()
    }

    override fun onDestroy() {
        webView.removeJavascriptInterface("cordova_iab")
        channel.detach()
        backgroundSound.pause()
        isForeground = false
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first steps through the WebView's history; only when there is none does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Each handler returns true when it consumed the result: first the chrome client, then
        // Play services availability, and only then the default handling.
        if (!webChromeClient.onActivityResult(requestCode, resultCode, intent)) {
            if (!GooglePlayServicesAvailability.instance.onActivityResult(requestCode)) {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (!webChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun evaluateJavascript(js: String) {
        // Posting to the view lets any thread call this. The completion callback only logs the
        // script.
        webView.post {
            webView.evaluateJavascript(js) {
                debug("evaluateJavascript", js)
            }
        }
    }

    /**
     * Scheme and host always come from the fixed base; only the deep link's path and query are
     * used. Example: /quiz/5?a=1&fmc=0 becomes
     * /quiz/5?a=1&fmc=1&nfemail=1&qc_cav=20404&qc_di=<device id>. Without own parameters, the
     * query is copied as encoded text and the own parameters are added after it.
     */
    fun reload(deepLink: Uri? = null, resetIpCaches: Boolean = false, showSplashScreen: Boolean = true) {
        if (showSplashScreen) {
            showSplashScreen(resources.getString(R.string.loadingcover_loading), blink = true)
        }

        val builder = "https://trivia-app.example/".toUri().buildUpon()

        if (deepLink != null) {
            builder.path(deepLink.path)
            val ownParams = arrayOf("fmc", "nfemail", "qc_cav", "qc_di")
            var hasOwnParams = false
            for (param in ownParams) {
                if (param in deepLink.queryParameterNames) {
                    // Own parameters are dropped here and appended again below
                    for (name in deepLink.queryParameterNames - ownParams) {
                        for (value in deepLink.getQueryParameters(name)) {
                            builder.appendQueryParameter(name, value)
                        }
                    }
                    hasOwnParams = true
                    break
                }
            }
            if (!hasOwnParams) {
                builder.encodedQuery(deepLink.encodedQuery)
            }
        }

        if (resetIpCaches) {
            // Added only when resetIpCaches is set, before the fixed parameters.
            builder.appendQueryParameter("ip", "0")
        }

        builder
            .appendQueryParameter("fmc", "1")
            .appendQueryParameter("nfemail", "1")
            .appendQueryParameter("qc_cav", "20404")
            .appendQueryParameter("qc_di", DeviceIdProvider.deviceId)

        val url = builder.build().toString()

        // Posted, so the load runs on the UI thread whatever thread called reload.
        webView.post {
            webView.loadUrl(url)
        }
    }

    override fun toast(text: CharSequence) {
        // Uses the application context and the UI thread, so any thread can call this.
        runOnUiThread {
            Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides the splash and reveals the WebView; showSplashScreen reverses both.
     */
    fun hideSplashScreen() {
        binding.splashScreen.visibility = View.GONE
        webView.visibility = View.VISIBLE
        if (isForeground) {
            backgroundSound.play()
        }
    }

    /**
     * Always pauses sound, hides the WebView and shows the splash. A null blink or showActions
     * counts as false. Blinking runs an endless reversing 0-to-1 alpha animation of 1500 ms per
     * pass on a hardware layer; otherwise the animation is cleared and the layer dropped.
     */
    fun showSplashScreen(message: String, blink: Boolean? = false, showActions: Boolean? = false) {
        binding.splashScreenMessage.text = message
        backgroundSound.pause()
        if (blink == true) {
            val blinkAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 1500
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            binding.splashScreenMessage.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            binding.splashScreenMessage.startAnimation(blinkAnimation)
        } else {
            binding.splashScreenMessage.clearAnimation()
            binding.splashScreenMessage.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        webView.visibility = View.GONE
        binding.splashScreen.visibility = View.VISIBLE
        binding.splashScreenActions.visibility = if (showActions == true) View.VISIBLE else View.GONE
    }

    fun onClickRetry(@Suppress("UNUSED_PARAMETER") view: View) {
        // Default arguments: the loading splash is shown and the base URL is loaded with no deep
        // link.
        reload()
    }

    fun onClickReport(@Suppress("UNUSED_PARAMETER") view: View) {
        ReportDialogFragment().show(supportFragmentManager, "ReportDialogFragment")
    }
}
