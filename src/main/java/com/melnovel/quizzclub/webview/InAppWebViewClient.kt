/*
 * Drives the activity's main WebView by tracking load state in isLoading and isLoaded.
 * onPageStarted sets isLoading, and the first onPageFinished after it hides the splash cover,
 * reattaches the channel, records the last URL and resets the retry counter. Load errors clear
 * isLoading, retry with growing delays, and finally show a failure cover. A connectivity observer
 * swaps an offline cover in and out, but only once a page has loaded. Non-local links open in an
 * external app, and a crashed renderer restarts the WebView.
 */
package com.melnovel.quizzclub.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.JsonObject
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.R
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.DeviceIdProvider
import com.melnovel.quizzclub.utils.isLocalUrl
import java.util.concurrent.atomic.AtomicInteger

class InAppWebViewClient(
    private val parent: MainActivity
  ) : WebViewClient() {

  /**
   * With a limit of 4, attempts 1 to 3 reload after 3000, 6000 and 9000 ms, and the fourth error
   * shows the failure cover.
   */
  private val MAX_ATTEMPTS = 4
  private val RELOAD_TIMEOUT: Long = 3000
  private var isLoading = false
  private var isLoaded = false
  private var lastConnectionStatus = true
  private var attempt = AtomicInteger(0)

  init {
    val connectionLiveData = ConnectionLiveData(parent.baseContext)
    connectionLiveData.observe(parent) { isConnected ->
      if (lastConnectionStatus != isConnected && isLoaded)
        if (isConnected) parent.hideSplashScreen()
        else parent.showSplashScreen(parent.resources.getString(R.string.loadingcover_offline))
      lastConnectionStatus = isConnected
    }
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
    isLoading = true
    isLoaded = false
    parent.webView.clearFocus()
    parent.webView.requestFocus()
    // Detached while a page loads and reattached in onPageFinished.
    parent.channel.detach()
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    // The cookie script and per-page actions run on every finish callback, even repeated ones; the
    // isLoading guard limits only the one-time work below.
    ensureDeviceCookieIsPresented()
    parent.executeEachPageActions()
    if (!isLoading) return
    isLoading = false
    isLoaded = true
    parent.hideSplashScreen()
    parent.channel.attach()

    val uri = if (url.isNullOrEmpty()) null else Uri.parse(url)
    parent.updateLastUrl(uri)

    attempt.set(0)

    // Exposes the cordova_iab bridge under the WebKit message handler path
    val polyfillsScript = "window.webkit={messageHandlers:{cordova_iab:cordova_iab}}"
    parent.evaluateJavascript(polyfillsScript)
  }

  @Deprecated("Deprecated in Java")
  override fun onReceivedError(
    view: WebView,
    errorCode: Int,
    description: String?,
    failingUrl: String?
  ) {
    super.onReceivedError(view, errorCode, description, failingUrl)
    handleError(view, errorCode, description, failingUrl)
  }

  override fun onReceivedError(
    view: WebView?,
    request: WebResourceRequest?,
    error: WebResourceError?
  ) {
    // Only forwards to super; retries are started from the older overload.
    super.onReceivedError(view, request, error)
  }

  @Deprecated("Deprecated in Java")
  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    // Local URLs stay in the WebView. Others go to ACTION_VIEW, and if no app can handle them,
    // false lets the WebView load them itself.
    if (url != null && isLocalUrl(url)) return false
    return try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      parent.startActivity(intent, null)
      true
    } catch (exception: ActivityNotFoundException) {
      false
    }
  }

  override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
    val extras = JsonObject()
    extras.addProperty("didCrash", detail?.didCrash())
    fail(TAG, null, "onRenderProcessGone", extras, Log.WARN)
    // Below O it returns false, leaving the crash unhandled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false

    super.onRenderProcessGone(view, detail)
    // Restarts only when the dead view is the one the activity is showing.
    if (view != null && parent.webView == view) parent.restartWebView()
    return true
  }

  private fun ensureDeviceCookieIsPresented() {
    val deviceCookieScript = """
      document.cookie = "fqz_d=${DeviceIdProvider.deviceId}; expires=" + new Date(new Date().setFullYear(new Date().getFullYear() + 2)).toUTCString() + "; path=/; domain=.trivia-site.example";
    """.trimIndent()
    parent.evaluateJavascript(deviceCookieScript)
  }

  // Reloads with a growing delay; after MAX_ATTEMPTS shows the failure cover
  private fun handleError(
    view: WebView?,
    errorCode: Int?,
    description: String?,
    failingUrl: String?
  ) {
    // Clearing isLoading below means later errors from the same load are ignored until the delayed
    // reload sets it again.
    if (!isLoading) return
    if (parent.downloadListener.isChromiumBugDownloadError(failingUrl, errorCode, description)) return
    isLoading = false

    view?.stopLoading()
    val currentAttempt = attempt.incrementAndGet()
    // Below M there is no delayed retry, so the failure cover appears on the first error.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && currentAttempt < MAX_ATTEMPTS && view != null) view.postDelayed({
      isLoading = true
      view.reload()
    }, RELOAD_TIMEOUT * currentAttempt)
    else {
      val extras = JsonObject()
      if (failingUrl != null) extras.addProperty("url", failingUrl)
      if (errorCode != null) extras.addProperty("errorCode", errorCode)
      if (description != null) extras.addProperty("description", description)
      fail(TAG, null, "Page loading failed", extras, Log.WARN)
      parent.showSplashScreen(
        parent.resources.getString(R.string.loadingcover_failure),
        showActions = true
      )
    }
  }

  companion object {
    private const val TAG = "InAppWebViewClient"
  }
}
