/*
 * Abstracts running a JavaScript string in a web view.
 */
package com.melnovel.quizzclub.webview

interface IWebView {
    fun evaluateJavascript(js: String)
}
