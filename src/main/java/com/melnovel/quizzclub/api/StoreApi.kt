package com.melnovel.quizzclub.api

/**
 * 1000 ms is one second between retries.
 */
private const val CONNECTION_RETRY_DELAY_MILLISECONDS = 1000L
private const val MAX_CONNECTION_RETRIES = 3
