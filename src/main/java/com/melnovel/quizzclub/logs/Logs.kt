package com.melnovel.quizzclub.logs

import android.util.Log

private fun format(message: String?, data: Any?) = if (data == null) message ?: "" else "$message $data"

fun debug(category: String, message: String, data: Any? = null) {
    Log.d(category, format(message, data))
}

fun info(category: String, message: String, data: Any? = null) {
    Log.i(category, format(message, data))
}

/**
 * Logs a failure and sends it to the backend through LogSender; level is an android.util.Log priority.
 */
fun fail(category: String, e: Throwable? = null, message: String? = null, data: Any? = null, level: Int = Log.ERROR) {
    Log.println(level, category, format(message ?: e?.message, data) + (e?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    LogSender.send(LogMessage(category, e, message, data, level))
}
