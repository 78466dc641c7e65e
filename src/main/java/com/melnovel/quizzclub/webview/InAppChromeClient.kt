/*
 * Lets pages in the WebView pick files by starting a system chooser from the activity and passing
 * the chosen URIs back through the callback the WebView supplied. Newer WebViews go through
 * onShowFileChooser with request code 2, and older ones go through openFileChooser with code 1. On
 * Android M and later, a SecurityException triggers a storage permission request with code 3,
 * followed by a retry. The activity's result and permission callbacks must be forwarded to
 * onActivityResult and onRequestPermissionsResult, which return true only when they consumed a
 * pending callback.
 */
package com.melnovel.quizzclub.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.R
import com.melnovel.quizzclub.logs.debug
import com.melnovel.quizzclub.logs.fail

class InAppChromeClient(internal val parent: MainActivity) : WebChromeClient() {
    /**
     * Pending single-URI callback from the legacy chooser, answered and cleared in
     * onActivityResult for code 1.
     */
    private var uploadCallback: ValueCallback<Uri>? = null
    /**
     * Pending multi-URI callback from onShowFileChooser, cleared after it receives the code 2
     * result.
     */
    private var uploadCallbackLollipop: ValueCallback<Array<Uri>>? = null
    /**
     * Deferred chooser launch, stored while the permission request is open and run once on its
     * result.
     */
    private var showFileChooserCallback: (() -> Unit)? = null

    // For Lollipop 5.0+ Devices
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        debug("InAppChromeClient", "File Chooser 5.0+")
        // A chooser that is still waiting is answered with null before its callback is replaced,
        // so the WebView is not left waiting on it.
        if (uploadCallbackLollipop != null) {
            uploadCallbackLollipop!!.onReceiveValue(null)
        }
        uploadCallbackLollipop = filePathCallback

        try {
            val intent = fileChooserParams.createIntent()
            // Returning true keeps the WebView waiting for the result delivered through
            // onActivityResult.
            parent.startActivityForResult(intent, 2)
            return true
        } catch (e: SecurityException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                parent.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Retry the chooser once the storage permission has been answered
                showFileChooserCallback = {
                    try {
                        val intent = fileChooserParams.createIntent()
                        parent.startActivityForResult(intent, 2)
                    } catch (e: Throwable) {
                        fail("InAppChromeClient", e)
                    }
                }
                // Returning true here keeps filePathCallback pending until the retried chooser
                // reports back.
                parent.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3)
                return true
            }
            fail("InAppChromeClient", e)
            return false
        } catch (e: Throwable) {
            fail("InAppChromeClient", e)
            return false
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        debug("InAppChromeClient", "onActivityResult 5.0+")
        if (requestCode == 1 && uploadCallback != null) { // Legacy chooser: the picked uri, or null
            uploadCallback!!.onReceiveValue(if (resultCode == Activity.RESULT_OK) intent?.data else null)
            uploadCallback = null
            return true
        }
        if (requestCode != 2) { // This is not file chooser 5.0+ response
            return false
        }
        if (uploadCallbackLollipop != null) {
            // parseResult yields the chosen URIs, or null when the result was not RESULT_OK or
            // carried no data.
            uploadCallbackLollipop!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            uploadCallbackLollipop = null
            return true
        }
        return false
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != 3) {
            return false
        }
        // The retry runs whatever grantResults holds. Clearing it afterwards stops a later code 3
        // result from launching the chooser again.
        if (showFileChooserCallback != null) {
            showFileChooserCallback?.invoke()
            showFileChooserCallback = null
            return true
        }
        return false
    }

    // openFileChooser for Android 4.1+
    @SuppressWarnings("unused") // It's used by webview
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        debug("InAppChromeClient", "File Chooser 4.1+")
        // capture is dropped, so both legacy entry points share the same chooser.
        openFileChooser(uploadMsg, acceptType)
    }

    // openFileChooser for Android 3.0+
    @SuppressWarnings("unused") // It's used by webview
    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        debug("InAppChromeClient", "File Chooser 3.0+")
        // Callback used for Android 3.0+
        uploadCallback = uploadMsg
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Only images are offered, whatever acceptType the page asked for.
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            val chooser = Intent.createChooser(intent, parent.resources.getString(R.string.filechooser_title))
            parent.startActivityForResult(chooser, 1)
        } catch (e: Throwable) {
            fail("InAppChromeClient", e)
        }
    }
}
