/*
 * Handles WebView download requests by opening local URLs in another app the user picks from a
 * chooser. Any other URL is only logged as a failure. It also remembers the last URL passed to
 * onDownloadStart, so that isChromiumBugDownloadError can recognize the WebView error that follows
 * that download and report it only once.
 */
package com.melnovel.quizzclub.downloads

import android.content.Intent
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.WebViewClient.ERROR_UNKNOWN
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.R
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.isLocalUrl

internal class AppDownloadListener(private val activity: MainActivity) : DownloadListener {
    private var lastUrl: String? = null

    /**
     * Returns true only when the code is ERROR_UNKNOWN, the description is exactly
     * "net::ERR_FAILED" (case matters), and the URL equals the last download URL. It then clears
     * lastUrl, so a second identical error returns false.
     */
    fun isChromiumBugDownloadError(url: String?, errorCode: Int?, errorDescription: String?): Boolean {
        if (lastUrl == null || url == null || errorCode == null
            || errorCode != ERROR_UNKNOWN
            || !errorDescription.equals("net::ERR_FAILED", ignoreCase = false)
            || url != lastUrl) return false
        lastUrl = null
        return true
    }

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Stored before any check, so a null or rejected URL also replaces the URL that a later
        // error is matched against.
        lastUrl = url
        if (url == null) return
        if (!isLocalUrl(url)) {
            fail("Downloads", message = "Not local download url", data = TrackingData(url))
            return
        }
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val apps = activity.packageManager.queryIntentActivities(intent, 0)
        val self = activity.packageName
        val appPackages = apps.map { it.activityInfo.packageName }
        // This app is removed from the list, so the chooser never sends the download back to
        // itself.
        val ownerPackages = appPackages.filter { it != self }
        if (ownerPackages.isEmpty()) {
            fail("Downloads", message = "No app can perform a download", data = TrackingData(url))
        } else {
            val intents = ownerPackages
                .map { packageName -> Intent(Intent.ACTION_VIEW, uri).setPackage(packageName) }
                .toMutableList()
            val title = activity.getString(R.string.download_appchooser_title)
            // The first intent becomes the chooser target and the rest go in
            // EXTRA_INITIAL_INTENTS. For example, three packages give one target plus two extra
            // entries. Removing the target from the list keeps it from appearing twice.
            val chooser = Intent.createChooser(intents.removeAt(0), title)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
            activity.startActivity(chooser)
        }
    }

    private data class TrackingData(
        private val url: String)
}
