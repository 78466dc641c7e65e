/*
 * Exposes postMessage to page JavaScript and forwards each message into an ActionChannel, sending
 * an empty string for null.
 */
package com.melnovel.quizzclub.webview

import android.webkit.JavascriptInterface
import com.melnovel.quizzclub.channel.ActionChannel

class CordovaLikeJavascriptInterface(private val channel: ActionChannel) {
    @JavascriptInterface
    fun postMessage(message: String?) {
        channel.put(message ?: "")
    }
}
