/*
 * Base class for backend clients. get and post each describe a request as a lambda, and
 * sendRequest runs that lambda on a new background thread after building the URL from the base Uri
 * plus an action segment. When enabled, it also attaches WebView cookies. A failure in any step is
 * logged under the client name and action, and get also reports it through onException. Callers
 * only ever receive results through callbacks on that worker thread.
 */
package com.melnovel.quizzclub.http

import android.webkit.CookieManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.melnovel.quizzclub.logs.fail
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

abstract class HttpClient(private val options: HttpClientOptions) {
    protected fun <T> get(
        action: String,
        onException: () -> Unit,
        dataType: Class<T>,
        callback: (T?) -> Unit
    ) {
        sendRequest(action, onException) { connection ->
            connection.readTimeout = options.readTimeout
            connection.connectTimeout = options.connectTimeout
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.inputStream.use {
                val data = if (connection.responseCode == 200) {
                    // TypeToken carries T into Gson, so it can build T rather than an untyped
                    // value.
                    val typeOfT = TypeToken.getParameterized(ApiResponse::class.java, dataType)
                    // The callback gets data only when the envelope parses and success is true. A
                    // missing success field keeps its false default, so that response also yields
                    // null.
                    jsonSerializer.fromJson<ApiResponse<T>>(
                        InputStreamReader(it, Charsets.UTF_8),
                        typeOfT.type
                    )?.takeIf { response -> response.success }?.data
                } else
                    null
                // Runs on the worker thread. If an earlier step throws, the callback is skipped
                // and onException runs instead.
                callback(data)
            }
        }
    }

    /**
     * Fire-and-forget: bodyFactory is invoked on the worker thread, and the caller gets no result
     * or failure hook, only the log entry.
     */
    protected fun post(action: String, bodyFactory: () -> JsonObject) {
        sendRequest(action) { connection ->
            connection.readTimeout = options.readTimeout
            connection.connectTimeout = options.connectTimeout
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { outputStream ->
                OutputStreamWriter(outputStream).use { writer ->
                    writer.write(Gson().toJson(bodyFactory()))
                }
            }
            // Opening the input stream makes the request complete. The response code is read and
            // discarded, and an error status surfaces as an exception that sendRequest logs.
            connection.inputStream.use {
                connection.responseCode
            }
        }
    }

    /**
     * Appends action as one encoded path segment, so a base ending in Firebase plus Token becomes
     * .../Firebase/Token.
     */
    private fun buildUrl(action: String): String =
        options.uri.buildUpon().appendPath(action).build().toString()

    private fun sendRequest(
        action: String,
        onException: (() -> Unit)? = null,
        connectionPreparer: (HttpURLConnection) -> Unit
    ) {
        Thread {
            lateinit var connection: HttpURLConnection
            try {
                val urlString = buildUrl(action)
                connection = URL(urlString).openConnection() as HttpURLConnection
                // Cookies are only sent, read from the WebView CookieManager for this exact URL;
                // cookies set by the response are not stored here.
                if (options.enableCookie) {
                    CookieManager.getInstance().getCookie(urlString)?.also {
                        connection.setRequestProperty("Cookie", it)
                    }
                }
                // The preparer performs the exchange itself through the streams, so its I/O and
                // parsing errors are caught below.
                connectionPreparer(connection)
                connection.connect()
            } catch (ex: Throwable) {
                val request = "${options.name}.$action"
                fail("HttpClient.$request", ex, "$request request failed")
                onException?.invoke()
            } finally {
                connection.disconnect()
            }
        }.start()
    }

    private val jsonSerializer = Gson()

    /**
     * Envelope the backend wraps get results in. The default values leave absent fields as false
     * and null.
     */
    private data class ApiResponse<T>(var success: Boolean = false, var data: T? = null)
}
