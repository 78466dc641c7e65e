/*
 * Batches log messages and posts them as JSON to a remote failure-report endpoint on a background
 * thread. Calls to the companion's send reach one shared instance, which starts a worker thread
 * only when no other worker is running; otherwise the message goes into a shared queue capped at
 * 100 entries plus one overflow marker. The worker posts its own message first, then drains the
 * queue batch by batch, and clears the flag when done. Each batch becomes one HTTP POST with
 * message details, stack traces and device information, and failures are logged to logcat and
 * re-queued as error messages.
 */
package com.melnovel.quizzclub.logs

import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melnovel.quizzclub.utils.DeviceIdProvider
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

internal class LogSender {
    companion object {
        /**
         * Single shared instance, so the queue and the sending flag are process-wide for all
         * callers of the companion send.
         */
        private val instance = LogSender()

        fun send(logMessage: LogMessage) {
            instance.send(logMessage)
        }
    }

    /**
     * Pending messages for the running worker; every locked access synchronizes on this list
     * itself.
     */
    private val messages: MutableList<LogMessage> = mutableListOf()
    /**
     * True while a worker thread exists; getAndSet lets only one caller start a worker.
     */
    private val isSending = AtomicBoolean(false)

    /**
     * Returns true only when the given message itself was queued.
     */
    private fun tryAdd(logMessage: LogMessage): Boolean {
        if (messages.size > 100) { // Quick check without lock
            return false
        }
        synchronized(messages) {
            val s = messages.size
            // Above 100 means the overflow marker is already present, so the message is dropped.
            if (s > 100) return false
            // Only queue the first 100 messages. After that, add a special message.
            if (s == 100) {
                // With 100 queued, the marker becomes entry 101 and the caller's message is
                // dropped; every later call then fails until the list is drained.
                messages.add(
                    LogMessage(
                        "Logs",
                        null,
                        "Log count exceeded 100",
                        null,
                        Log.ERROR
                    )
                )
                return false
            }
            messages.add(logMessage)
            return true
        }
    }

    /**
     * Copies and empties the queue in one locked step, so no message is sent twice and none is
     * added between the copy and the clear.
     */
    private fun getMessagesToSend(): Array<LogMessage> {
        synchronized(messages) {
            val array = messages.toTypedArray()
            messages.clear()
            return array
        }
    }

    fun send(logMessage: LogMessage) {
        // If a worker is already running, the message is left for its drain loop instead of
        // starting a second thread.
        if (isSending.getAndSet(true)) {
            tryAdd(logMessage)
            return
        }

        Thread {
            try {
                try {
                    sendToServer(logMessage)

                    var count = 0
                    // count runs from 0 through 10, so at most 11 batches are sent before the
                    // thread ends, even if messages remain queued.
                    while (count++ <= 10) {
                        val messagesToSend = getMessagesToSend()
                        if (messagesToSend.isEmpty()) return@Thread
                        sendToServer(*messagesToSend)
                    }
                } catch (e: Throwable) {
                    // Failures are logged and re-queued, so a later send can pick them up.
                    Log.e("QuizzClub.sendLog", e.message, e)
                    tryAdd(LogMessage("QuizzClub.sendLog", e, e.message, null, Log.ERROR))
                }
            } finally {
                // Clearing the flag in finally lets a later send start a new worker even after an
                // error.
                isSending.set(false)
            }
        }.start()
    }

    private fun sendToServer(vararg messages: LogMessage) {
        val url = "https://quizzclub.com/api2/FailureReport/BulkLog"
        lateinit var httpClient: HttpURLConnection
        try {
            httpClient = URL(url).openConnection() as HttpURLConnection
            httpClient.apply {
                readTimeout = 10000
                connectTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")

                // Copy any webview cookies for this URL
                val cookie = CookieManager.getInstance().getCookie(url)
                // The Cookie header is set only when the web view holds cookies for this URL.
                if (cookie != null)
                    setRequestProperty("Cookie", cookie)

                getOutputStream().use { outputStream ->
                    OutputStreamWriter(outputStream).use { os ->
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                        // Timestamps are formatted in UTC to match the literal Z suffix in the
                        // pattern.
                        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                        val lines = messages.map {
                            var errorMessage: String? = it.message
                            var stackTrace: String? = null
                            if (it.e != null) {
                                StringWriter().use { sw ->
                                    PrintWriter(sw).use { pw ->
                                        it.e.printStackTrace(pw)
                                    }
                                    stackTrace = sw.toString()
                                }
                                // Falls back to the exception's message when the entry has none.
                                if (errorMessage == null)
                                    errorMessage = it.e.message
                            }

                            // Null data gives an empty object, a boxed primitive or String is
                            // wrapped as {"value": text}, and anything else is converted by Gson
                            // and cast to an object; for example, data 42 gives {"value":"42"}.
                            val dataJson =
                                if (it.data == null)
                                    JsonObject()
                                else if (it.data::class.javaPrimitiveType != null || it.data.javaClass == String::class.java)
                                    JsonObject().apply {
                                        addProperty("value", it.data.toString())
                                    }
                                else
                                    Gson().toJsonTree(it.data) as JsonObject

                            JsonObject().apply {
                                // Null or empty messages are replaced by a fixed default text.
                                addProperty("error", if (errorMessage.isNullOrEmpty()) "An error occurred" else errorMessage)
                                // Category, client time and stack trace go inside the data object,
                                // not at the top level of each entry.
                                dataJson.addProperty("category", it.category)
                                dataJson.addProperty("clientTime", dateFormat.format(it.date))
                                dataJson.addProperty("clientStack", stackTrace)
                                add("data", dataJson)
                                addProperty("level", it.level.toString())
                            }
                        }

                        val array = JsonArray()
                        for (line in lines)
                            array.add(line)

                        // The whole batch goes out as one request body holding the messages array
                        // and the device details.
                        val json = JsonObject().apply {
                            addProperty("version", "2.4.4")
                            add("messages", array)
                            add("device", JsonObject().apply {
                                addProperty("uuid", DeviceIdProvider.deviceId)
                                addProperty("manufacturer", Build.MANUFACTURER)
                                addProperty("model", Build.MODEL)
                                addProperty("version", Build.VERSION.RELEASE)
                            })
                        }
                        os.write(Gson().toJson(json))
                    }
                }
                // Reading the input stream completes the request; an error status makes it throw,
                // and the catch below handles that.
                getInputStream().use {
                    @Suppress("UNUSED_EXPRESSION")
                    responseCode
                }
                connect()
            }
        }
        catch (e: Throwable) {
            Log.e("QuizzClub.logException", e.message, e)
            // Re-queuing the failure lets the worker's next drain pass or a later worker send it.
            tryAdd(LogMessage("QuizzClub.logException", e, e.message, null, Log.ERROR))
        }
        finally {
            httpClient.disconnect()
        }
    }
}
