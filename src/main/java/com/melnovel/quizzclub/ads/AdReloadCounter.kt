/*
 * Counts load retries up to maxAttemptCount and keeps the latest error code; with a maximum of 2,
 * canLoad answers true twice, then false until reset.
 */
package com.melnovel.quizzclub.ads

class AdReloadCounter(
    private val maxAttemptCount: Int
)  {

    private var attemptCount = 0
    var lastErrorCode: Int? = null
        private set
    val currentAttempt: Int
        get() = attemptCount

    fun canLoad(errorCode: Int): Boolean {
        // Recorded even when the load is refused.
        lastErrorCode = errorCode

        if (attemptCount < maxAttemptCount) {
            attemptCount += 1
            return true
        }

        return false
    }

    fun reset() {
        attemptCount = 0
        lastErrorCode = null
    }
}
