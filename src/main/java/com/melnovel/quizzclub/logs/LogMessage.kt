/*
 * Immutable record of one log entry, stamped with the time it is created.
 */
package com.melnovel.quizzclub.logs

import java.util.Date

internal data class LogMessage(
    val category: String,
    val e: Throwable?,
    val message: String?,
    val data: Any?,
    val level: Int
) {
    @Suppress("MemberVisibilityCanBePrivate")
    val date = Date()
}
