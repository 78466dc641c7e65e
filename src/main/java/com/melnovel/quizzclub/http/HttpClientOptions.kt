/*
 * Per-client settings: the name and base Uri are fixed, while cookie use and the connect and read
 * timeouts (milliseconds, 10 seconds by default) change only through chaining setters that return
 * the same instance.
 */
package com.melnovel.quizzclub.http

import android.net.Uri

private const val DEFAULT_CONNECT_TIMEOUT = 10_000

private const val DEFAULT_READ_TIMEOUT = 10_000

class HttpClientOptions(val name: String, val uri: Uri) {
    var enableCookie: Boolean = false
        private set
    var connectTimeout: Int = DEFAULT_CONNECT_TIMEOUT
        private set
    var readTimeout: Int = DEFAULT_READ_TIMEOUT
        private set

    fun setConnectTimeout(timeout: Int): HttpClientOptions {
        connectTimeout = timeout
        return this
    }

    fun setEnableCookie(enable: Boolean): HttpClientOptions {
        enableCookie = enable
        return this
    }

    fun setReadTimeout(timeout: Int): HttpClientOptions {
        readTimeout = timeout
        return this
    }
}
